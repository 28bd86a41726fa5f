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
}
