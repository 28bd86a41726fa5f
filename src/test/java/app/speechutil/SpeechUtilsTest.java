/*
 * Checks the PCM channel helpers by a round trip, and checks the error-message lookup, including
 * its fallback text for unknown codes.
 */
package app.speechutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechUtilsTest {
    @Test
    public void pcmChannelsInterleaveAndSplitBack() {
        short[] left = {1, -2, 300, Short.MIN_VALUE};
        short[] right = {7, 8, -900, Short.MAX_VALUE};
        // Sixteen bytes hold four stereo frames of two 16-bit samples. Inserting at channel 0 and
        // then channel 1 of 2 fills the even and odd sample slots, and the extreme short values
        // show that no sign or byte is lost.
        byte[] stereo = new byte[16];
        SpeechUtils.insertToMultiAudio(ArrayUtil.shortsToBytes(left), 0, 2, stereo);
        SpeechUtils.insertToMultiAudio(ArrayUtil.shortsToBytes(right), 1, 2, stereo);
        assertArrayEquals(new short[]{1, 7, -2, 8, 300, -900, Short.MIN_VALUE, Short.MAX_VALUE},
                ArrayUtil.toShortArray(stereo, 0, 16));

        byte[] mono = new byte[8];
        // Channel 1 of 2 is picked, so the mono output must equal right.
        SpeechUtils.selectMonoAudio(stereo, 2, 1, mono);
        assertArrayEquals(right, ArrayUtil.bytesToShorts(mono, 0, 8));
        byte[] l = new byte[8];
        byte[] r = new byte[8];
        // Only the left output of splitAudio is asserted.
        SpeechUtils.splitAudio(stereo, l, r);
        assertArrayEquals(left, ArrayUtil.bytesToShorts(l, 0, 8));
    }

    @Test
    public void errorCodesHaveMessagesAndUnknownCodesAreNamed() {
        assertEquals("No RECORD_AUDIO permission", ErrorCodes.getErrorMessage(9001));
        assertEquals("Recognition cancelled", ErrorCodes.getErrorMessage(100013));
        assertEquals("Unknown error 4242", ErrorCodes.getErrorMessage(4242));
    }
}
