package com.baidu.rtc.logreport;

/**
 * Sink for service-level reports of the audio device module.
 */
public interface SLIReportInterface {
}
