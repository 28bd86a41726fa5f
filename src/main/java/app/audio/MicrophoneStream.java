/*
 * Holds one audio type's settings and pumps its audio to a connected local socket client.
 * SocketAcceptThread fills stream, dataIn and socketWrap, then runs this object on threadExecutor;
 * run must not start before those are set. Each pass submits a DispatchCallable to readExecutor to
 * fill the buffer, waits up to two seconds, then writes the filled bytes to the socket. Any
 * failure, including a timeout or end of input, sends a six-byte marker to the client.
 * closeResources then closes the socket and input and shuts down both executors.
 */
package app.audio;

import android.os.Process;
import android.text.TextUtils;

import app.config.AudioConfig;
import app.dsp.AudioProcessor;
import app.util.CommonUtils;

import com.baidu.speech.utils.LogUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class MicrophoneStream implements Runnable {
    public String audioType = "";
    public String inputFile = "";
    public int audioSource = 0;
    public int sampleBits = 16;
    public long startPackageIndex = 0;
    public boolean multi = false;
    public InputStream stream = null;
    public SocketWrap socketWrap = null;
    public DataInputStream dataIn = null;
    public ExecutorService threadExecutor;
    /**
     * Ends the loop; it is set on end of data or failure, and since it is public, setting it from
     * outside stops the loop before the next read.
     */
    public boolean hasError = false;
    /**
     * Runs each blocking read separately so run can wait with a timeout and cancel it.
     */
    public ExecutorService readExecutor;
    public Future pendingRead;
    public byte[] doubleBuffer;
    public byte[] buffer;
    public byte[] feedBuffer;

    public MicrophoneStream() {
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        this.threadExecutor = newSingleThreadExecutor;
        this.readExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Every type except micDouble gets this 1024-byte buffer, so each read for type 1 or 2 blocks
     * until exactly 1024 bytes arrive.
     */
    public final void initBuffer(String str) {
        this.buffer = new byte[1024];
        StringBuilder m = CommonUtils.newBuilderFromThreeStrings("MicrophoneServer initArrayAndStatus，from: ", str, ",runError=");
        m.append(this.hasError);
        LogUtil.e("f", m.toString());
    }

    /**
     * Each step has its own try, so a failure such as a null socketWrap or an already closed
     * socket does not skip the rest. Afterwards both executors reject new tasks, so the object
     * cannot be run again.
     */
    public final void closeResources() {
        try {
            this.socketWrap.socket.getOutputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.f("f", e);
        }
        try {
            this.socketWrap.close();
        } catch (Exception e2) {
            e2.printStackTrace();
            LogUtil.c("f", new StringBuilder("mSocketWrap close exception msg. ").append(e2.getMessage()).toString());
        }
        StringBuilder sb = new StringBuilder("mRemoteOutputStreams.clear proxy: ");
        sb.append(this);
        LogUtil.e("f", sb.toString());
        try {
            if (this.dataIn != null) {
                LogUtil.e("f", "mIn.close().....");
                this.dataIn.close();
                this.dataIn = null;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            LogUtil.e("f", "mIn.close().....exception");
        }
        if (this.pendingRead != null) {
            // cancel(true) interrupts a read still blocked in the read executor before that
            // executor is stopped.
            this.pendingRead.cancel(true);
        }
        if (this.readExecutor != null) {
            this.readExecutor.shutdownNow();
        }
        ExecutorService executorService = this.threadExecutor;
        if (executorService == null || executorService.isShutdown()) {
            return;
        }
        this.threadExecutor.shutdownNow();
    }

    @Override // java.lang.Runnable
    public final void run() {
        Thread.currentThread().setName("sdk_rd_rw".concat(this.audioType));
        // -16 is Android's THREAD_PRIORITY_AUDIO level, which raises this thread above normal
        // work.
        Process.setThreadPriority(-16);
        try {
            try {
                LogUtil.e("f", "MicrophoneServer run ......");
                // Shared with each DispatchCallable as its out slot; -1 means no bytes have been
                // read yet.
                int[] iArr = new int[1];
                iArr[0] = -1;
                if ("micDouble".equals(this.audioType)) {
                    byte[] bArr = new byte[2048];
                    this.doubleBuffer = bArr;
                } else if ("2".equals(this.audioType)) {
                    initBuffer("MIC_WAKEUP");
                } else if ("1".equals(this.audioType)) {
                    initBuffer("MIC_ASR");
                } else {
                    this.feedBuffer = new byte[1024];
                    initBuffer("feed");
                }
                while (true) {
                    if (this.hasError) {
                        break;
                    }
                    this.pendingRead = this.readExecutor.submit(new DispatchCallable(this, iArr));
                    Future future = this.pendingRead;
                    // Waits at most 2000 ms. A TimeoutException, or an ExecutionException wrapping
                    // a read failure such as EOFException, leaves the loop through the catch below
                    // and ends the stream.
                    future.get(2000L, TimeUnit.MILLISECONDS);
                    int i = iArr[0];
                    if (i == 0) {
                        LogUtil.c("f", "mic read readLen: " + i);
                    } else {
                        LogUtil.g("f", "mic writeLen: " + i);
                        OutputStream outputStream = this.socketWrap.socket.getOutputStream();
                        // A negative count, such as the starting -1 that a read can leave
                        // unchanged, is treated as end of data.
                        if (iArr[0] < 0) {
                            LogUtil.c("f", "out Exception end of data mAudioType : " + this.audioType);
                            this.hasError = true;
                            throw new Exception("end of data");
                        }
                        if ("micDouble".equals(this.audioType)) {
                            outputStream.write(this.doubleBuffer, 0, iArr[0]);
                        } else if ("2".equals(this.audioType)) {
                            outputStream.write(this.buffer, 0, iArr[0]);
                        } else if ("1".equals(this.audioType)) {
                            outputStream.write(this.buffer, 0, iArr[0]);
                        } else if (AudioProcessor.getInstance().enabled) {
                            // For other types the buffer goes through the audio processor when it
                            // is enabled, otherwise through AGC when that is on; with neither,
                            // nothing is written on this pass.
                            outputStream.write(AudioProcessor.getInstance().process(this.feedBuffer), 0, iArr[0]);
                        } else if (AudioConfig.INSTANCE.agcEnabled) {
                            LogUtil.c("f", "isEnableAgc len[0] : " + iArr[0]);
                            outputStream.write(AudioProcessor.getInstance().applyAgc(iArr[0], this.feedBuffer), 0, iArr[0]);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.c("f", "out Exception send error code : " + this.audioType);
                e.printStackTrace();
                try {
                    this.hasError = true;
                    OutputStream outputStream2 = this.socketWrap.socket.getOutputStream();
                    // The marker tells the client the stream has stopped: six bytes, the first 1
                    // when audioType is set and 0 when it is empty.
                    byte[] bArr2 = TextUtils.isEmpty(this.audioType) ? new byte[]{0, 0, 0, 0, 0, 0} : new byte[]{1, 0, 0, 0, 0, 0};
                    outputStream2.write(bArr2, 0, bArr2.length);
                } catch (Exception e2) {
                    LogUtil.f("f", e2);
                    e2.printStackTrace();
                }
            }
        } finally {
            // Runs after both a normal loop exit and an error, so the socket and executors are
            // released either way.
            closeResources();
        }
    }
}
