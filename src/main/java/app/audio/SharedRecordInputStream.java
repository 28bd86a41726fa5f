/*
 * Captures microphone audio on one background thread and fans it out to any number of reader
 * streams through static ring buffers. The first constructor opens the source and starts run,
 * which loops on captureFrame. Each frame is read at 24 kHz and resampled to 16 kHz. It is reduced
 * to one channel, by picking a microphone for two channels or by mixing for four. Watermark bits
 * are then written into it, and it is appended to two processed rings and one raw ring, with
 * sLimit advanced. Each reader keeps its own position against sLimit and blocks on sLockRead until
 * a frame is ready. close counts readers down, and the last one releases the source.
 */
package app.audio;

import android.media.AudioRecord;
import android.util.Log;

import app.media.MediaDelegate;
import app.speechutil.ArrayUtil;
import app.speechutil.EnergyFormatter;
import app.speechutil.SpeechUtils;
import aec.AecInstance;
import aec.AecProcessor;
import aec.PlayCache;
import aec.PlayCacheHolder;
import buffer.RingBuffer;

import com.baidu.speech.aec.AECJni;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One recording thread shared by all open streams; each stream reads the ring buffers at its own position.
 */
public final class SharedRecordInputStream extends InputStream implements Runnable {
    /**
     * Set by the capture thread when a frame fails for the current source. Every read throws it
     * until a constructor or releaseSharedSource clears it.
     */
    public static IOException sException;
    public static MediaDelegate sInnerSourceInputStream;
    /**
     * Raw single-channel frame at 24 kHz: 1536 bytes, which is 768 16-bit samples or 32 ms.
     */
    public static byte[] sPcm3 = null;
    /**
     * Copy of the processed frame written to sRingBuffer3; it is taken before the watermark bits
     * are written into sTempBuffer.
     */
    public static final byte[] sPcm1 = new byte[1024];
    /**
     * Processed 16 kHz frame of 1024 bytes (512 samples, 32 ms) written to sRingBuffer1. The
     * four-channel path replaces the array with a new one of the same size.
     */
    public static byte[] sTempBuffer = new byte[1024];
    /**
     * Number of open streams, changed only under the class lock; the capture loop runs while it is
     * above zero.
     */
    public static int sUsingCount;
    /**
     * Total bytes written to sRingBuffer1 and sRingBuffer3 since the last reset, growing by one
     * frame per capture. Readers compare their position with it, and volatile lets them see the
     * writer's progress.
     */
    public static volatile long sLimit = 0L;
    public static ResampleManager mResampleManager = null;
    public static byte[] sRecorderPcm = null;
    public static byte[] sResamplePcm = null;
    public static int mChannelNum = 1;
    public static final Logger LOGGER = Logger.getLogger(SharedRecordInputStream.class.getSimpleName());
    /**
     * Raw ring indexed by sRingWriteIndex. 3440640 is 2240 × 1536, so a 1536-byte frame never
     * straddles the end.
     */
    public static final byte[] sRingBuffer = new byte[3440640];
    /**
     * 491520 bytes is 480 frames of 1024 bytes, about 15.4 s of 16 kHz mono. Because it is a whole
     * number of frames, a frame write or an aligned read never wraps in the middle.
     */
    public static final byte[] sRingBuffer1 = new byte[61440 * 8];
    public static final byte[] sRingBuffer3 = new byte[61440 * 8];
    public static long sRingWriteIndex = 0L;
    /**
     * Readers wait on this lock when no full frame is ready; the capture thread and the error path
     * notify it.
     */
    public static final Object sLockRead = new Object();
    /**
     * Held around readAudio and around release, so the source is never released during a read.
     */
    public static final Object sLockRecord = new Object();
    /**
     * 1 reads sRingBuffer1 (the sTempBuffer copy); any other value reads sRingBuffer3 (the sPcm1
     * copy).
     */
    public int mMicMode = 0;
    public volatile boolean close = false;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Absolute byte offset in the same count as sLimit; the ring index is position modulo the ring
     * length.
     */
    public long position;
    /**
     * Sequence number for the next 256-byte watermark block; only the instance running the capture
     * loop advances it.
     */
    public int wmIndex;

    /**
     * Acts only when no stream is left and a source exists. It releases the source under
     * sLockRecord, then resets the write counters and the pending error, so the next constructor
     * starts again from offset 0.
     */
    public static void releaseSharedSource() {
        if (sUsingCount == 0 && sInnerSourceInputStream != null) {
            String message = "synchronized close(), sUsingCount=" + sUsingCount + ", sInnerSourceInputStream=" + sInnerSourceInputStream;
            LOGGER.info(message);
            synchronized (sLockRecord) {
                try {
                    sInnerSourceInputStream.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sInnerSourceInputStream = null;
            }
            sLimit = 0L;
            sRingWriteIndex = 0L;
            sException = null;
        }
    }

    /**
     * Throws before sUsingCount is counted if the recorder cannot start, so a failed stream holds
     * no share of the source.
     */
    public SharedRecordInputStream(int audioSource, int channelConfig, int micMode, long startPkgIndex, InputStream source, boolean flag) throws IOException {
        int channelCount = 0;
        this.wmIndex = 0;
        this.mMicMode = micMode;
        long tmpLimit;
        synchronized (SharedRecordInputStream.class) {
            if (sInnerSourceInputStream == null) {
                // count the channels set in the channel mask
                for (int mask = channelConfig; mask != 0; mask >>>= 1) {
                    channelCount += mask & 1;
                }
                // For example, a mask of 12 (CHANNEL_IN_STEREO) has two bits set and gives 2
                // channels.
                mChannelNum = channelCount;
                LogUtil.e("a", "sInnerSourceInputStream create, sLimit = " + sLimit + ", source = " + source + ", channelConfig = " + channelConfig + ", mChannelNum = " + mChannelNum);
                if (source == null) {
                    // 24 kHz, encoding 2 (ENCODING_PCM_16BIT), with a 163840-byte internal buffer.
                    AudioRecord audioRecord = new AudioRecord(audioSource, 24000, channelConfig, 2, 40960 * 4);
                    LogUtil.e("a", "AudioRecord create, audioSource = " + audioSource + ", AudioRecord status = " + audioRecord.getState() + ",sampleRate = " + audioRecord.getSampleRate());
                    // 1 is STATE_INITIALIZED; the recorder is released before throwing so it does
                    // not hold the microphone.
                    if (audioRecord.getState() != 1) {
                        audioRecord.release();
                        throw new IOException("bad recorder,start Recorder failed...");
                    }
                    audioRecord.startRecording();
                    // 3 is RECORDSTATE_RECORDING.
                    if (audioRecord.getRecordingState() != 3) {
                        LogUtil.b("a", "recorder start failed and release");
                        audioRecord.release();
                        throw new IOException("recorder start failed, RecordingState=" + audioRecord.getRecordingState());
                    }
                    MediaDelegate mediaDelegate = new MediaDelegate();
                    MediaDelegate.recorder = audioRecord;
                    audioRecord.getAudioSource();
                    audioRecord.getChannelConfiguration();
                    sInnerSourceInputStream = mediaDelegate;
                } else {
                    MediaDelegate mediaDelegate2 = new MediaDelegate();
                    mediaDelegate2.delegate = source;
                    sInnerSourceInputStream = mediaDelegate2;
                }
                mResampleManager = new ResampleManager();
                // 24000 to 16000 is a 2:3 ratio, so each channel's 1536 bytes become 1024.
                mResampleManager.initialize(mChannelNum, 24000, 16000);
                if (SpeechUtils.enableAec) {
                    AecInstance.instance.initAec(mChannelNum, SpeechUtils.aecModelPath);
                }
                // The capture thread starts while the class lock is still held, and shutdown only
                // stops further tasks; the one submitted run keeps going.
                this.executor.execute(this);
                this.executor.shutdown();
            }
            sUsingCount++;
            tmpLimit = sLimit;
            sException = null;
        }
        long limit = tmpLimit;
        // A negative limit is logged and treated as 0.
        if (limit < 0) {
            LOGGER.warning("error position: " + limit);
            limit = 0;
        }
        // Starting a reader in the past is honoured only if that package is already written and
        // still inside the ring. For example, with sLimit 10240 and startPkgIndex 5, position
        // becomes 5120. A negative index, or one older than 491520 bytes, starts at the live
        // sLimit instead.
        long startOffset = startPkgIndex * 1024;
        if (startOffset >= 0 && startOffset < limit && limit - startOffset < sRingBuffer1.length) {
            limit = startOffset;
        }
        // align the start to a whole 1024-byte package
        this.position = limit - (limit % 1024);
        if (this.position < 0) {
            this.position = 0L;
        }
        LogUtil.b("a", "audio mills: position: " + this.position);
        String message = "position to: " + this.position + ", by raw postion: " + tmpLimit;
        LOGGER.info(message);
        // When debug logging is on, the same message is logged a second time.
        if (Log.isLoggable("a", 3) || LOGGER.isLoggable(Level.ALL)) {
            LOGGER.info(message);
        }
        LogUtil.b("a", "constructor sLimit: " + sLimit + ", tmpLimit: " + tmpLimit + ", startPkgIndex: " + startPkgIndex + ", sUsingCount: " + sUsingCount + ", sInnerSourceInputStream: " + sInnerSourceInputStream);
    }

    public static long getWriteLimit() {
        return sLimit;
    }

    @Override // java.io.InputStream
    public final int read() {
        throw new UnsupportedOperationException();
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        int length;
        if (this.mMicMode == 1) {
            length = sRingBuffer1.length;
        } else {
            length = sRingBuffer3.length;
        }
        // A request longer than the ring could never be satisfied without overrun.
        if (count > length) {
            throw new IOException("buffer too long");
        }
        IOException exception = sException;
        if (exception != null) {
            throw exception;
        }
        if (this.close) {
            throw new IOException("mic stream closed");
        }
        // Waits for a single notify only; a wake-up from the error path or a shortfall still leads
        // to the copy check below.
        if (sLimit - this.position < 1024) {
            synchronized (sLockRead) {
                try {
                    sLockRead.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
        long limit = sLimit;
        long readPosition = this.position;
        int copied = 0;
        if (limit - readPosition >= count) {
            // Splits the copy at the ring end. With length 491520, start 491000 and count 1024,
            // 520 bytes come from the end and 504 from index 0.
            int start = (int) (readPosition % length);
            int firstPart = Math.min(count, length - start);
            int secondPart = count - firstPart;
            if (this.mMicMode == 1) {
                SpeechUtils.copyBytes(sRingBuffer1, start, buffer, offset, firstPart);
                if (secondPart > 0) {
                    SpeechUtils.copyBytes(sRingBuffer1, 0, buffer, offset + firstPart, secondPart);
                }
            } else {
                SpeechUtils.copyBytes(sRingBuffer3, start, buffer, offset, firstPart);
                if (secondPart > 0) {
                    SpeechUtils.copyBytes(sRingBuffer3, 0, buffer, offset + firstPart, secondPart);
                }
            }
            // The writer may have reused these ring bytes before or during the copy.
            if (sLimit + sTempBuffer.length - readPosition > length) {
                // For example, with a ring of 491520, readPosition 0 and sLimit 490600, the sum
                // 490600 + 1024 gives 491624, which is over the ring length and throws.
                throw new IOException("mic stream overrun");
            }
            copied = firstPart + secondPart;
            this.position += copied;
        }
        return copied;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        try {
            super.close();
            synchronized (this) {
                if (!this.close) {
                    synchronized (SharedRecordInputStream.class) {
                        sUsingCount--;
                        releaseSharedSource();
                    }
                    LOGGER.info("close(), sUsingCount=" + sUsingCount + ", sInnerSourceInputStream=" + sInnerSourceInputStream);
                }
                this.close = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            synchronized (this) {
                synchronized (SharedRecordInputStream.class) {
                    sUsingCount = 0;
                    releaseSharedSource();
                }
                LOGGER.info("IOException close(), sUsingCount=" + sUsingCount + ", sInnerSourceInputStream=" + sInnerSourceInputStream);
                this.close = true;
            }
        }
    }

    /**
     * Runs on the capture thread only. It writes one frame into every ring and then wakes the
     * readers, and it throws when the source returns no data so run can record the error.
     */
    public final void captureFrame(long sessionTime) throws IOException {
        int readLength;
        if (sInnerSourceInputStream == null) {
            return;
        }
        // Buffers are reallocated only when the channel count changes their size, then zeroed so a
        // short read leaves silence.
        if (sRecorderPcm == null || sRecorderPcm.length != mChannelNum * 1536) {
            sRecorderPcm = new byte[mChannelNum * 1536];
        }
        Arrays.fill(sRecorderPcm, (byte) 0);
        try {
            synchronized (sLockRecord) {
                // Checked again inside the lock because releaseSharedSource may have cleared the
                // source since the first check.
                if (sInnerSourceInputStream == null) {
                    return;
                }
                readLength = sInnerSourceInputStream.readAudio(sRecorderPcm);
            }
        } catch (IOException e) {
            LogUtil.c("a", "AudioRecorder ready IOException: " + e.getMessage());
            e.printStackTrace();
            // A failed read is turned into a negative length so the check below throws one uniform
            // error.
            readLength = -1000;
        }
        long frameStartMillis = System.currentTimeMillis();
        if (readLength <= 0) {
            LogUtil.c("a", "AudioRecorder read buffer error  realLen: " + readLength);
            throw new IOException("AudioRecorder No Data Error, len: " + readLength);
        }
        // Debug PCM dumps are written only when a debug directory is set.
        if (SpeechUtils.getDebugDir().length() > 0) {
            EnergyFormatter.write(SpeechUtils.getDebugDir(), "mic_audio_record_24000_" + sessionTime + ".pcm", sRecorderPcm);
        }
        if (sResamplePcm == null || sResamplePcm.length != mChannelNum * 1024) {
            sResamplePcm = new byte[mChannelNum * 1024];
        }
        Arrays.fill(sResamplePcm, (byte) 0);
        if (mResampleManager != null) {
            mResampleManager.resample(sRecorderPcm, sResamplePcm);
        }
        if (SpeechUtils.getDebugDir().length() > 0) {
            EnergyFormatter.write(SpeechUtils.getDebugDir(), "mic_resample.pcm", sResamplePcm);
        }
        if (sPcm3 == null || sPcm3.length != 1536) {
            sPcm3 = new byte[1536];
        }
        Arrays.fill(sPcm3, (byte) 0);
        // Two microphones: the resampled frame picks the ASR channel, and the raw frame takes the
        // same microphone so both rings stay aligned.
        if (mChannelNum == 2) {
            AecProcessor aecProcessor = AecInstance.instance;
            RingBuffer ringBuffer = PlayCache.refBuffer;
            // Reference length in bytes: at a 16000 Hz play rate this is 16 × 64 = 1024 bytes.
            int refLength = PlayCacheHolder.instance.sampleRate / 1000 * 64;
            byte[] refPcm = new byte[refLength];
            if (aecProcessor.selectHandle == 0L) {
                LogUtil.d("c", "getTtsData audio or handle error! handle: " + aecProcessor.selectHandle);
            } else {
                PlayCache.refReader.read(refPcm, refLength, false);
            }
            int[] selectedInfo = new int[1];
            byte[] resamplePcm = sResamplePcm;
            byte[] asrPcm = sTempBuffer;
            synchronized (aecProcessor) {
                if (resamplePcm != null && asrPcm != null) {
                    int length = resamplePcm.length;
                    // 2048 resampled bytes split into two 1024-byte channels, which fill
                    // sTempBuffer exactly.
                    int singleLength = length / 2;
                    byte[] firstMic = new byte[singleLength];
                    byte[] secondMic = new byte[singleLength];
                    int outLength = singleLength / 2;
                    short[] outPcm = new short[outLength];
                    SpeechUtils.splitAudio(resamplePcm, firstMic, secondMic);
                    if (aecProcessor.selectHandle == 0L) {
                        LogUtil.d("c", "selectProcess select handle error: " + aecProcessor.selectHandle);
                        SpeechUtils.copyBytes(firstMic, 0, asrPcm, 0, singleLength);
                    } else {
                        // the microphone is chosen again on every 32nd frame only
                        if (aecProcessor.selectCount++ % 32L == 0L) {
                            int[] selectedMic = new int[1];
                            LogUtil.g("c", "selectProcess mSelectHandle: " + aecProcessor.selectHandle + ", lenSingle: " + singleLength + ", mCurrMicInfo: " + aecProcessor.currMicInfo + ", bufferRef.length: " + refLength + ", bufferOutShort: " + outLength);
                            int result = AECJni.selectProcess(aecProcessor.selectHandle, ArrayUtil.slice(firstMic, 0, singleLength), ArrayUtil.slice(secondMic, 0, singleLength), ArrayUtil.slice(refPcm, 0, refLength), selectedMic, aecProcessor.currMicInfo, singleLength, refLength, outPcm);
                            int mic = selectedMic[0];
                            if (mic != aecProcessor.currMicInfo) {
                                aecProcessor.currMicInfo = mic;
                            }
                            LogUtil.g("c", "selectProcess selectMic: " + selectedMic[0] + " channel: 2 len: " + length + " ret: " + result + ", mSelectHandle: " + aecProcessor.selectHandle);
                        }
                        selectedInfo[0] = aecProcessor.currMicInfo;
                        // A negative microphone value selects the second microphone; zero or
                        // positive selects the first.
                        SpeechUtils.copyBytes(selectedInfo[0] < 0 ? secondMic : firstMic, 0, asrPcm, 0, singleLength);
                    }
                } else {
                    LogUtil.c("c", "selectProcess audio error!");
                }
            }
            byte[] recorderPcm = sRecorderPcm;
            byte[] rawPcm = sPcm3;
            synchronized (aecProcessor) {
                if (recorderPcm != null && rawPcm != null) {
                    // 3072 raw bytes split into 1536 per microphone, which fill sPcm3 exactly.
                    int singleLength = recorderPcm.length / 2;
                    byte[] firstMic = new byte[singleLength];
                    byte[] secondMic = new byte[singleLength];
                    SpeechUtils.splitAudio(recorderPcm, firstMic, secondMic);
                    SpeechUtils.copyBytes(aecProcessor.currMicInfo < 0 ? secondMic : firstMic, 0, rawPcm, 0, singleLength);
                } else {
                    LogUtil.c("c", "selectProcessByMicInfo audio error!");
                }
            }
            LogUtil.g("a", "AudioRecorder read selectedInfo: " + selectedInfo[0]);
            // Each two-channel path hands on a 1024-byte frame, whatever readAudio returned.
            readLength = sTempBuffer.length;
        } else if (mChannelNum == 4) {
            byte[] resamplePcm = sResamplePcm;
            // 4096 resampled bytes over 4 channels of 2 bytes give 512 frames.
            int frameCount = resamplePcm.length / (mChannelNum * 2);
            short[][] channels = new short[mChannelNum][frameCount];
            // split the interleaved little-endian samples per channel
            for (int channel = 0; channel < mChannelNum; channel++) {
                for (int frame = 0; frame < frameCount; frame++) {
                    // The high byte is shifted as a signed value, so negative samples keep their
                    // sign.
                    channels[channel][frame] = (short) ((resamplePcm[((mChannelNum * frame) + channel) * 2] & 255) | (resamplePcm[(((frame * mChannelNum) + channel) * 2) + 1] << 8));
                }
            }
            short[] mixed = new short[frameCount];
            for (int frame = 0; frame < frameCount; frame++) {
                int sum = 0;
                for (int channel = 0; channel < mChannelNum; channel++) {
                    sum += channels[channel][frame];
                }
                // The sum of four is halved and clamped. For example, four samples of 20000 give
                // 80000 / 2 = 40000, which is clamped to 32767.
                mixed[frame] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum / 2));
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(frameCount * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int frame = 0; frame < frameCount; frame++) {
                byteBuffer.putShort(mixed[frame]);
            }
            sTempBuffer = byteBuffer.array();
            readLength = sTempBuffer.length;
        } else if (mChannelNum == 1) {
            SpeechUtils.copyBytes(sResamplePcm, 0, sTempBuffer, 0, 1024);
            SpeechUtils.copyBytes(sRecorderPcm, 0, sPcm3, 0, sPcm3.length);
            readLength = sTempBuffer.length;
        }
        // The wakeup copy is taken before the watermark loop, so only sTempBuffer receives the
        // marks below.
        SpeechUtils.copyBytes(sTempBuffer, 0, sPcm1, 0, 1024);
        if (SpeechUtils.enableAec) {
            // sLimit / 1024 is the frame index this frame will occupy.
            AecInstance.instance.processFrame(sResamplePcm, sTempBuffer, sPcm1, readLength, this.wmIndex, sLimit / 1024);
        }
        byte[] pcmData = sTempBuffer;
        // Only whole 256-byte blocks are marked; a remainder is logged and left unmarked.
        if (readLength % 256 > 0) {
            LogUtil.c("a", "addWatermarkToPcm error, audioData len: " + readLength);
        }
        // every 256-byte block carries a marker in the low bits of its first 16 samples
        // and the sequence number in the low bits of the next 16 samples
        int seqNum = this.wmIndex;
        if (pcmData != null && pcmData.length != 0) {
            if (seqNum >= 0 && seqNum <= 65535) {
                int length = pcmData.length;
                if (length < 64) {
                    LogUtil.c("a", "addTagToPCM too short");
                } else {
                    // A 1024-byte frame has 4 blocks, so wmIndex grows by 4 per frame.
                    int blockCount = length / 256;
                    for (int block = 0; block < blockCount; block++) {
                        // Wraps the number before each block: after block 65535 the next block
                        // gets 0.
                        seqNum %= 65536;
                        int blockOffset = block * 256;
                        if (pcmData.length == 0) {
                            LogUtil.c("a", "pcmData is null");
                        } else if (seqNum >= 0 && seqNum <= 65535) {
                            if (pcmData.length < 64) {
                                LogUtil.c("a", "addTagToPCM too short");
                            } else {
                                for (int bit = 0; bit < 8; bit++) {
                                    int index = bit * 2 + blockOffset;
                                    // Even bytes are the low bytes of little-endian samples.
                                    // Masking with 0xfffe clears bit 0, and the cast keeps only
                                    // the low 8 bits.
                                    pcmData[index] = (byte) ((1 << bit & 0x7ffd) >> bit | pcmData[index] & 0xfffe);
                                }
                                for (int bit = 8; bit < 16; bit++) {
                                    int index = bit * 2 + blockOffset;
                                    pcmData[index] = (byte) (pcmData[index] & 0xfffe | (1 << bit & 0x7ffd) >> bit);
                                }
                                for (int bit = 0; bit < 8; bit++) {
                                    int index = bit * 2 + blockOffset + 32;
                                    pcmData[index] = (byte) (pcmData[index] & 0xfffe | (seqNum & 1 << bit) >> bit);
                                }
                                for (int bit = 8; bit < 16; bit++) {
                                    int index = bit * 2 + blockOffset + 32;
                                    pcmData[index] = (byte) (pcmData[index] & 0xfffe | (1 << bit & seqNum) >> bit);
                                }
                            }
                        } else {
                            LogUtil.c("a", "seqNum not in [0, 65535]");
                        }
                        seqNum++;
                    }
                    seqNum %= 65536;
                }
            } else {
                LogUtil.c("a", "seqNum: " + seqNum + " not in [0, 65535]");
            }
        } else {
            LogUtil.c("a", "pcmData is null");
        }
        // When the frame is empty, too short or the number is out of range, wmIndex is left
        // unchanged.
        this.wmIndex = seqNum;
        if (SpeechUtils.getDebugDir().length() > 0) {
            EnergyFormatter.write(SpeechUtils.getDebugDir(), "mic_out_asr_wm.pcm", sTempBuffer);
            EnergyFormatter.write(SpeechUtils.getDebugDir(), "mic_out_wakeup_wm.pcm", sPcm1);
        }
        long now = System.currentTimeMillis();
        // With 4 blocks per frame, wmIndex - 4 is the first number marked in this frame.
        LogUtil.g("a", "[socket test] java mWmIndex: " + (this.wmIndex - 4) + "time: " + now + ", aecDiff: " + (now - frameStartMillis));
        // Both processed rings share one size and one write offset, so a reader's position means
        // the same thing in either ring.
        int writeStart = (int) (sLimit % sRingBuffer1.length);
        int firstPart = Math.min(sRingBuffer1.length - writeStart, sTempBuffer.length);
        int secondPart = sTempBuffer.length - firstPart;
        if (firstPart > 0 && writeStart >= 0) {
            SpeechUtils.copyBytes(sTempBuffer, 0, sRingBuffer1, writeStart, firstPart);
            SpeechUtils.copyBytes(sPcm1, 0, sRingBuffer3, writeStart, firstPart);
        }
        if (secondPart > 0) {
            SpeechUtils.copyBytes(sTempBuffer, 0, sRingBuffer1, 0, secondPart);
            SpeechUtils.copyBytes(sPcm1, 0, sRingBuffer3, 0, secondPart);
        }
        // sLimit advances only after both rings are written, so a reader never sees bytes that are
        // not yet copied.
        sLimit += readLength;
        // The raw ring has its own counter because its frames are 1536 bytes, not 1024.
        int rawStart = (int) (sRingWriteIndex % sRingBuffer.length);
        int rawFirstPart = Math.min(sRingBuffer.length - rawStart, sPcm3.length);
        int rawSecondPart = sPcm3.length - rawFirstPart;
        if (rawFirstPart > 0 && rawStart >= 0) {
            SpeechUtils.copyBytes(sPcm3, 0, sRingBuffer, rawStart, rawFirstPart);
        }
        if (rawSecondPart > 0) {
            SpeechUtils.copyBytes(sPcm3, 0, sRingBuffer, 0, rawSecondPart);
        }
        sRingWriteIndex += sPcm3.length;
        synchronized (sLockRead) {
            // The wake-up depends on this instance's position, the one whose executor runs the
            // loop.
            if (sLimit - this.position >= 1024) {
                sLockRead.notifyAll();
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        Thread.currentThread().setName("sdk_rd_is_read");
        // -19 is THREAD_PRIORITY_URGENT_AUDIO.
        android.os.Process.setThreadPriority(-19);
        LogUtil.b("a", "record run");
        long sessionTime = System.currentTimeMillis();
        MediaDelegate source;
        synchronized (SharedRecordInputStream.class) {
            // waits for the constructor that started this thread to count its stream, or the loop could end at once
            source = sInnerSourceInputStream;
        }
        // The thread serves only the source it was started for: once that is released, a failure
        // of its last read is not the next source's, and a next source has its own thread.
        while (sUsingCount > 0 && sInnerSourceInputStream == source) {
            try {
                captureFrame(sessionTime);
            } catch (IOException e) {
                synchronized (SharedRecordInputStream.class) {
                    if (sInnerSourceInputStream == source) {
                        sException = e;
                    }
                }
                e.printStackTrace();
                LogUtil.c("a", "run IOException");
                synchronized (sLockRead) {
                    sLockRead.notifyAll();
                }
            }
        }
        // If a new source exists, its own thread now owns the rings, so this thread leaves them
        // untouched.
        synchronized (SharedRecordInputStream.class) {
            if (sInnerSourceInputStream != null) {
                return;
            }
            sLimit = 0L;
            sRingWriteIndex = 0L;
            Arrays.fill(sRingBuffer1, (byte) 0);
            Arrays.fill(sRingBuffer3, (byte) 0);
            Arrays.fill(sRingBuffer, (byte) 0);
        }
    }
}
