/*
 * Abstract InputStream base that holds only the constant DEFAULT_MODE, 0.
 */
package app.audio;

import java.io.InputStream;

public abstract class RecordStreamBase extends InputStream {

    public static final int DEFAULT_MODE = 0;
}
