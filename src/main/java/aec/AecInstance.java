/*
 * Builds the single shared processor at class load, sizing echoOutput and residualOutput to 512
 * shorts (one 1024-byte frame) and energyInfo to 6 floats, with every flag, counter and handle
 * cleared, so initAec must run before processing can work.
 */
package aec;

/**
 * Holds the shared AEC processor and its initial state.
 */
public abstract class AecInstance {
    public static final AecProcessor instance;

    static {
        AecProcessor processor = new AecProcessor();
        processor.initialized = false;
        processor.enabled = false;
        processor.baseDir = "";
        processor.debugDir = "";
        processor.echoOutput = new short[512];
        processor.residualOutput = new short[512];
        processor.energyInfo = new float[6];
        processor.frameCount = 0;
        processor.frameTag = 0;
        processor.aecHandle = 0L;
        processor.lastTimestamp = 0L;
        processor.status = 0;
        processor.refActive = false;
        processor.lastTime = 0L;
        processor.refEmptyCount = 0;
        instance = processor;
    }
}
