/*
 * Base class for audio nodes in the port graph: each frame arriving on the main in port is cast to
 * AudioFrame and passed to the subclass's onAudioFrame. The subclass sends its results through the
 * out port, which release disconnects.
 */
package com.baidu.rtc.audio;

import com.baidu.cloud.framework.InPort;
import com.baidu.cloud.framework.OutPort;
import com.baidu.cloud.framework.PortDirection;
import com.baidu.cloud.framework.PortOwner;
import media.frame.AudioFrame;

public abstract class BaseAudioNode implements PortOwner {
    protected InPort mMainInPort;
    protected OutPort mOutPort;

    public BaseAudioNode() {
        mMainInPort = new InPortFactory().createInPort();
        mOutPort = new OutPort(PortDirection.OUT);
    }

    @Override
    public InPort getInPort() {
        return mMainInPort;
    }

    @Override
    public OutPort getOutPort() {
        return mOutPort;
    }

    public abstract void onAudioFrame(AudioFrame frame);

    public class InPortFactory {
        private InPortFactory() {
        }

        public InPort createInPort() {
            return new InPort() {
                public void handleFrame(AudioFrame frame) {
                    onAudioFrame(frame);
                }

                // Configuration messages are dropped; only frames reach the subclass.
                @Override
                public void onConfigure(Object o) {
                }

                @Override
                public void onFrame(Object o) {
                    handleFrame((AudioFrame) o);
                }
            };
        }
    }

    /**
     * Only the out port is disconnected; the in port is left as it is.
     */
    public void release() {
        getOutPort().disconnect();
    }
}
