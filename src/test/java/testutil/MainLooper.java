package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's own threads work in real time. */
public final class MainLooper {

    /** Runs the main looper until the condition holds; false if it still fails after the time given. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for the time given. */
    public static void runFor(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }
}
