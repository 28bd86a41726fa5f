/*
 * Holds a user's id, room name and extra info; toString prints only the id and room name, e.g. "
 * userInfo: { userID:7, roomName:r} ".
 */
package com.baidu.rtc.model.data;

public class UserInfo {
    private final long userId;
    private final String roomName;
    private final String extraInfo;

    public UserInfo(long userId, String roomName, String extraInfo) {
        this.userId = userId;
        this.roomName = roomName;
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        return new StringBuilder(" userInfo: { userID:")
                .append(userId).append(", roomName:")
                .append(roomName).append("} ").toString();
    }
}
