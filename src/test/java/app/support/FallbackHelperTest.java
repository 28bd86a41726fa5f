/*
 * Checks three FallbackHelper behaviours: which clock getTime reads for a given kind, how
 * getTagFromPcm finds a tag that follows a marker in 16-bit PCM, and what handleResponse throws
 * for a failed response with no body. marked builds the PCM for the tag test, placing the marker
 * and tag bits in one 32-sample block.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import app.error.ServiceError;
import holder.DownloadConfig;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackHelperTest {
    @Test
    public void kindZeroKeepsUptimeAndOtherKindsWallTime() {
        // Exact equality needs elapsedRealtime to return the same value on both reads; the
        // wall-clock kind gets one second of slack instead.
        assertEquals(SystemClock.elapsedRealtime(), new FallbackHelper(0).getTime());
        assertTrue(Math.abs(new FallbackHelper(1).getTime() - System.currentTimeMillis()) < 1_000);
    }

    @Test
    public void watermarkTagIsReadFromTheBlockThatCarriesIt() {
        assertEquals(0xbeef, FallbackHelper.getTagFromPcm(marked(0, 0xbeef)));
        assertEquals(0x1234, FallbackHelper.getTagFromPcm(marked(1, 0x1234)));
        // 128 zero bytes carry no marker, which yields -1.
        assertEquals(-1, FallbackHelper.getTagFromPcm(new byte[128]));
    }

    @Test
    public void failedResponseWithoutABodyRaisesTheServiceErrorOfItsStatus() {
        // The config and the helper share kind 22. The 503 response has no body, and
        // handleResponse must turn its status line into a ServiceError with errorType 2.
        DownloadConfig src = new DownloadConfig(22);
        src.first = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(503).message("Service Unavailable").build();
        try {
            new FallbackHelper(22).handleResponse(src, null);
            fail();
        } catch (ServiceError e) {
            assertEquals("Service Unavailable", e.getMessage());
            assertEquals(503, e.statusCode);
            assertEquals(2, e.errorType);
        }
    }

    /** 64 samples of 16-bit PCM whose block (32 samples) carries the 0x7ffd marker and then tag in the lowest bits. */
    private static byte[] marked(int block, int tag) {
        byte[] pcm = new byte[128];
        // For block 0, the marker bits go to samples 0–15 and the tag bits to samples 16–31,
        // lowest bit first, each ORed with 0x40 into the even byte of its sample; block 1 uses
        // samples 32–63. Example: 0x7ffd has bit 0 set and bit 1 clear, so sample 0 gets 0x41 and
        // sample 1 gets 0x40.
        for (int j = 0; j < 16; j++) {
            pcm[(block * 32 + j) * 2] = (byte) (0x40 | (0x7ffd >> j & 1));
            pcm[(block * 32 + 16 + j) * 2] = (byte) (0x40 | (tag >> j & 1));
        }
        return pcm;
    }
}
