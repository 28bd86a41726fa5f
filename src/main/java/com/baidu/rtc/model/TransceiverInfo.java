package com.baidu.rtc.model;

import java.math.BigInteger;

/**
 * One media stream of a connection or of a remote publisher (feed): its mid, kind ("audio",
 * "video", "data", ...) and, for a feed, whose it is.
 */
public class TransceiverInfo {
    public String mid;
    public String type;
    public boolean active;
    public boolean ready;
    public boolean connected;
    public String description;
    public String method;
    public String display;
    public BigInteger feedId;
    public String feedMid;
    public String feedDisplay;
}
