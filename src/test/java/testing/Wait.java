package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Waits for what other threads and the main looper bring about. */
public final class Wait {
    /** Runs the main looper's tasks until the condition holds; fails after millis, naming what it waited for. */
    public static void until(BooleanSupplier condition, long millis, Object... waitingFor) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waiting for " + Arrays.toString(waitingFor));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
