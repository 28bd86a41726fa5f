// Stand-in for the Baidu APM SDK's custom upload configure (com.baidu.uaq.agent.android.customtransmission
// .APMUploadConfigure): the named upload the statistics agent sends custom data through.
package com.baidu.uaq.agent.android.customtransmission;

public class APMUploadConfigure {
    private final String uploadName;

    public APMUploadConfigure(String uploadName) {
        this.uploadName = uploadName;
    }

    public String getUploadName() {
        return uploadName;
    }
}
