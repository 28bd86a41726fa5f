package com.quavito;

/**
 * Nudges the target bitrate up or down in steps, based on how far encoded frame sizes drift from
 * the target over about three seconds of frames.
 */
class AdaptiveBitrateController extends BitrateControllerBase {

    @Override
    public void reportEncodedFrame(int size) {
        // A zero frame rate would divide by zero below, so frames before setTargets supplies one
        // are ignored.
        if (this.targetFps == 0) {
            // We can't estimate anything yet.
            return;
        }

        // Target number of bytes per second.
        final double targetBytesPerSec = targetBitrateBps / BITS_PER_BYTE;
        // Add the difference between this frame's size and the expected frame size.
        this.accumulator = size - targetBytesPerSec / this.targetFps + this.accumulator;
        // Time advances per frame, not by clock: at 30 fps each frame adds 33.3 ms, so adjustment
        // happens after about 91 frames.
        this.timeSinceAdjustmentMs += 1000.0 / this.targetFps;

        // Put a ceiling and a floor on the amount of accumulation.
        final double accumulatorLimit = ADJUSTMENT_SECONDS * targetBytesPerSec;
        // The limit is three seconds of target bytes. At 1 Mbps that is 125000 B/s, giving ±375000
        // bytes.
        this.accumulator = Math.min(this.accumulator, accumulatorLimit);
        this.accumulator = Math.max(this.accumulator, -accumulatorLimit);

        if (this.timeSinceAdjustmentMs <= ADJUSTMENT_SECONDS * 1000.0) {
            // We haven't been accumulating long enough, so don't adjust
            // the scale yet.
            return;
        }

        // Adjust the scale by one or more steps, guided by how much we have accumulated.
        if (this.accumulator > targetBytesPerSec) {
            // It looks like we have been sending too much data
            final int steps = (int) (this.accumulator / targetBytesPerSec + 0.5);
            // Since the accumulator is at most 3x targetBytesPerSec, steps is 1 to 3. Keeping
            // scaleSteps within ±20 bounds the scale to 0.25..4.
            this.scaleSteps = Math.max(this.scaleSteps - steps, -STEP_PER_OCTAVE);
            // One second's worth of excess is kept rather than zeroed, so a persistent overshoot
            // keeps pushing on the next adjustment.
            this.accumulator = targetBytesPerSec;
        } else if (this.accumulator < -targetBytesPerSec) {
            // It looks like we have been sending too little data
            final int steps = (int) (-this.accumulator / targetBytesPerSec + 0.5);
            this.scaleSteps = Math.min(this.scaleSteps + steps, STEP_PER_OCTAVE);
            this.accumulator = -targetBytesPerSec;
        }

        // Re-accumulate the same amount of time.
        this.timeSinceAdjustmentMs = 0;
    }

    public AdaptiveBitrateController() {
    }

    private static final int STEP_PER_OCTAVE = 20;
    private static final double BITS_PER_BYTE = 8.0;
    private static final double MAX_SCALE = 4.0;
    private static final double ADJUSTMENT_SECONDS = 3.0;

    /**
     * Twenty steps per factor of four: scaleSteps 10 gives 2.0, and -20 gives 0.25.
     */
    private double computeScale() {
        return Math.pow(MAX_SCALE, (double) this.scaleSteps / (double) STEP_PER_OCTAVE);
    }

    @Override
    public int getAdjustedBitrateBps() {
        return (int) (targetBitrateBps * computeScale());
    }

    @Override
    public void setTargets(int bitrateBps, int fps) {
        // Scale the accumulated error to the new target bitrate.
        if (this.targetBitrateBps > 0 && bitrateBps < this.targetBitrateBps) {
            // Only a lower bitrate rescales the error. The >0 check avoids dividing by zero on the
            // first call. A raised target leaves the accumulator as is.
            this.accumulator = this.accumulator * bitrateBps / this.targetBitrateBps;
        }
        super.setTargets(bitrateBps, fps);
    }

    private double timeSinceAdjustmentMs;
    private double accumulator;
    private int scaleSteps;
}
