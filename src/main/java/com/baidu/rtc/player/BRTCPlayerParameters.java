package com.baidu.rtc.player;

public class BRTCPlayerParameters {
    /** How the player's offer reaches the server; the value goes to the engine's configuration. */
    public enum SignalingMode {
        UNKNOWN(0),
        UDP_MINISDP(1),
        UDP_RTL(2);

        private final int value;

        SignalingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
