package com.baidu.rtc.logreport;

/**
 * Where a session's statistics reports may be sent besides the report log.
 */
public interface ReportSink {
}
