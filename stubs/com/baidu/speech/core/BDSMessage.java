// Stand-in for the speech SDK's native message type (com.baidu.speech.core.BDSMessage, filled in Java
// and read by the native core): a command name and its typed parameters.
package com.baidu.speech.core;

import java.util.HashMap;

public class BDSMessage {
    /** The command name, e.g. "asr.start". */
    public String a;
    /** Parameters by typed key ("name.type"); the values are holders with a public field value. */
    public HashMap<String, Object> b;
}
