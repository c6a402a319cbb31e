package kr.pridabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;

import com.icegreen.greenmail.base.GreenMailOperations;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

import kr.pridabex.common.AppData;
import kr.pridabex.data.RadiationReport;
import ky.labsource.LsBluetooth;

/**
 * AppData and LsBluetooth are process-wide singletons, so each test starts from none: the next
 * AppData.New and LsBluetooth.CREATE then build them on this test's application, as a fresh
 * start of the app does.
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
        field = LsBluetooth.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Points the app's mail provider at the GreenMail server and gives the report a GreenMail
     * account of the test's own (the app's own account stays hidden).
     */
    public static void useGreenMail(GreenMailOperations mail, RadiationReport report) {
        System.setProperty("radom.smtp.host", "127.0.0.1");
        System.setProperty("radom.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        mail.setUser("radom@example.com", "radom@example.com", "secret");
        report.mEmailDecoded = "radom@example.com";
        report.mPwDecoded = "secret";
    }

    /** The mail tests' GreenMail server, and a fresh app with its report. */
    public abstract static class MailTest {
        @Rule
        public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

        protected Context ctx;
        protected SharedPreferences prefs;
        protected RadiationReport report;

        @Before
        public void setUp() throws Exception {
            resetAppData();
            ctx = RuntimeEnvironment.getApplication();
            prefs = AppData.getPrefs(ctx);
            report = AppData.New(ctx).mRadiationReport;
        }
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
