package kr.pridabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import kr.pridabex.common.AppData;

/**
 * AppData is a process-wide singleton, so each test starts from none: the next AppData.New then
 * builds one on this test's application, as a fresh start of the app does.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetAppData() throws Exception {
        AppData ad = AppData.I();
        if (ad != null && ad.mRadiationReport != null)
            ad.mRadiationReport.close();
        Field field = AppData.class.getDeclaredField("_appData");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper while waiting up to ms of real time for a condition set by other threads. */
    public static boolean waitFor(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
