package com.baidu.rtc.api.zip;

import java.util.zip.ZipEntry;

/** The entry type CustomZipInputStream returns. */
public class CustomZipEntry extends ZipEntry {
    public CustomZipEntry(String name) {
        super(name);
    }
}
