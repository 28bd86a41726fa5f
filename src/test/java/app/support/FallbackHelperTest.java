package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackHelperTest {
    @Test
    public void kindZeroKeepsUptimeAndOtherKindsWallTime() {
        assertEquals(SystemClock.elapsedRealtime(), new FallbackHelper(0).getTime());
        assertTrue(Math.abs(new FallbackHelper(1).getTime() - System.currentTimeMillis()) < 1_000);
    }

    @Test
    public void watermarkTagIsReadFromTheBlockThatCarriesIt() {
        assertEquals(0xbeef, FallbackHelper.getTagFromPcm(marked(0, 0xbeef)));
        assertEquals(0x1234, FallbackHelper.getTagFromPcm(marked(1, 0x1234)));
        assertEquals(-1, FallbackHelper.getTagFromPcm(new byte[128]));
    }

    /** 64 samples of 16-bit PCM whose block (32 samples) carries the 0x7ffd marker and then tag in the lowest bits. */
    private static byte[] marked(int block, int tag) {
        byte[] pcm = new byte[128];
        for (int j = 0; j < 16; j++) {
            pcm[(block * 32 + j) * 2] = (byte) (0x40 | (0x7ffd >> j & 1));
            pcm[(block * 32 + 16 + j) * 2] = (byte) (0x40 | (tag >> j & 1));
        }
        return pcm;
    }
}
