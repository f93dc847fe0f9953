/*
 * Robolectric tests of the usage check started by the fab, run against a local HTTP server started
 * as a separate JVM from stubs/UsageApi.java. Class setup picks a free port, starts that process
 * and polls until it accepts connections. Before each test the app is pointed at the server
 * through the usage.api system property. Each test stores credentials, presses the fab and waits
 * in await, which alternates real sleeps for the background request with advancing the main looper
 * for the UI updates. answer() fetches the same response directly so the expected figures can be
 * recomputed with the app's formulas.
 */
package com.normetro.mincotelusage;

import static com.normetro.mincotelusage.MainActivityTest.enterCredentials;
import static com.normetro.mincotelusage.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Checking usage against the usage API stand-in, started from stubs/ as the README says. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    /**
     * Shared by every test in the class. Set once in startUsageApi and ended in stopUsageApi.
     */
    static Process usageApi;
    static String address;

    static int freePort() throws IOException {
        // Binding port 0 lets the system choose an unused port. The socket is closed again so that
        // the server process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startUsageApi() throws Exception {
        int port = freePort();
        // Uses the single-file source launcher of the JDK running the tests. The source path is
        // relative, so the tests must run from the project root. inheritIO sends the server's
        // output to the test log.
        usageApi = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UsageApi.java", String.valueOf(port)).inheritIO().start();
        address = "http://127.0.0.1:" + port + "/";
        // Polls up to 300 times with 100 ms between tries, about 30 s. It returns on the first
        // accepted connection; if none is accepted, it ends without error and the tests fail
        // later.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopUsageApi() {
        usageApi.destroy();
    }

    @Before
    public void pointTheAppAtTheStandIn() {
        // Reset before each test because unreachableUsageApiIsReported points the property
        // elsewhere.
        System.setProperty("usage.api", address);
    }

    /** Lets this test's snackbars time out: Material's SnackbarManager outlives the test and would queue the next ones. */
    @After
    public void dismissSnackbars() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 200 rounds, each a 10 ms real sleep plus 100 ms of looper time: about 2 s
        // of wall time and 20 s of simulated time. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar is shown, which is why callers compare with
        // "text".equals(...).
        return text == null ? null : text.getText().toString();
    }

    static String f(double value) {
        // Two decimals in the default locale, the format the asserted texts use.
        return String.format("%.2f", value);
    }

    /** Stores the credentials through the dialog and presses the fab. */
    static MainActivity checkUsage(String user, String pass) {
        MainActivity activity = start(new Intent());
        enterCredentials(activity, user, pass, DialogInterface.BUTTON_POSITIVE);
        // The click only starts the request. The results arrive later, so callers must await them.
        activity.findViewById(R.id.fab).performClick();
        return activity;
    }

    /** The stand-in's answer, and the days gone as the app rounds them at this hour. */
    static double[] answer(String user, String pass) throws IOException {
        // User and password go into the query unencoded, which only works for plain values like
        // those used here.
        try (InputStream in = new URL(address + "datausage.php?user=" + user + "&pass=" + pass).openStream()) {
            String[] figures = new String(in.readAllBytes(), StandardCharsets.UTF_8).split(",");
            // figures[3] is the day of the month. The days gone count it minus one, plus the
            // fraction of today passed in whole hours: day 10 at 18:00 gives 9 + 18/24 = 9.75.
            double daysGone = Double.parseDouble(figures[3]) - 1 + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 24.0;
            // Returns usage, the days gone rounded to two decimals as the app shows them, and the
            // days in the month.
            return new double[]{Double.parseDouble(figures[0]), Double.parseDouble(f(daysGone)), Double.parseDouble(figures[2])};
        }
    }

    @Test
    public void numericAllowanceShowsTheFiguresOfTheAppsFormulas() throws Exception {
        MainActivity activity = checkUsage("jane", "secret1");
        await(() -> !text(activity, R.id.tv_plan_speed).isEmpty());
        double[] a = answer("jane", "secret1");
        double usage = a[0], daysGone = a[1], daysInMonth = a[2], allowance = 400;
        // These values are rounded to two decimals before later use, matching the figures the app
        // displays.
        double remaining = Double.parseDouble(f(allowance - usage)), daysRemaining = Double.parseDouble(f(daysInMonth - daysGone));
        // relative is what remains minus what the starting daily average allows for the remaining
        // days. With 400 GB over 30 days the average is 13.33. If 150 GB and 20.25 days remain,
        // relative is 150 − 13.33 × 20.25 = −119.93.
        double averageStart = Double.parseDouble(f(allowance / daysInMonth)), relative = remaining - averageStart * daysRemaining;
        assertEquals(f(remaining) + " GB remaining", text(activity, R.id.tv_data_used));
        assertEquals(f(100 - usage / allowance * 100) + "% of data remaining", text(activity, R.id.tv_data_percent));
        assertEquals(f(daysRemaining) + " Days remaining", text(activity, R.id.tv_days_used));
        assertEquals(f(averageStart) + " GB", text(activity, R.id.tv_average_start));
        assertEquals(f(usage / daysGone) + " GB", text(activity, R.id.tv_average_so_far));
        assertEquals(f((allowance - usage) / (daysInMonth - daysGone)) + " GB", text(activity, R.id.tv_average_rest));
        assertEquals(f(usage / daysGone * daysInMonth) + " GB", text(activity, R.id.tv_forecast));
        // These three texts come directly from the account's data on the server rather than from
        // the app's formulas.
        assertEquals("100/20 Mbps", text(activity, R.id.tv_plan_speed));
        assertEquals("400 GB", text(activity, R.id.tv_monthly_allowance));
        assertEquals("1.75 GB", text(activity, R.id.tv_total_usage_today));
        // Only a positive figure gets a "+". Zero and negative figures show none and use the
        // negative colour.
        assertEquals((relative > 0 ? "+" : "") + f(relative) + " GB", text(activity, R.id.tv_relative_usage));
        int colour = relative > 0 ? R.color.colorRelativePositive : R.color.colorRelativeNegative;
        assertEquals(activity.getColor(colour), ((TextView) activity.findViewById(R.id.tv_relative_usage)).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "de")
    public void figuresAreShownWhereTheDecimalSeparatorIsAComma() throws Exception {
        MainActivity activity = checkUsage("jane", "secret1");
        await(() -> text(activity, R.id.tv_monthly_allowance).equals("400 GB"));
    }

    @Test
    public void unlimitedAllowanceIsThePlanSpeedsDailyCapTimesTheDaysInTheMonth() throws Exception {
        MainActivity activity = checkUsage("sam", "secret2");
        await(() -> !text(activity, R.id.tv_plan_speed).isEmpty());
        double[] a = answer("sam", "secret2");
        // For an unlimited plan the allowance is 2550 GB per day times the days in the month: a
        // 30-day month gives 76500.
        double usage = a[0], daysGone = a[1], daysInMonth = a[2], allowance = 2550 * daysInMonth;
        // For an unlimited plan, the data fields show days remaining and the share of days
        // remaining instead.
        assertEquals(f(daysInMonth - daysGone) + " Days remaining", text(activity, R.id.tv_data_used));
        assertEquals(f(100 - daysGone / daysInMonth * 100) + "% of days remaining", text(activity, R.id.tv_data_percent));
        assertEquals("Unlimited GB", text(activity, R.id.tv_monthly_allowance));
        assertEquals("2550.00 GB", text(activity, R.id.tv_average_start));
        assertEquals(f((allowance - usage) / (daysInMonth - daysGone)) + " GB", text(activity, R.id.tv_average_rest));
    }

    @Test
    public void aNumericPlanAfterAnUnlimitedOneShowsItsAllowance() throws Exception {
        MainActivity activity = checkUsage("sam", "secret2");
        // Waiting for the unlimited result first ensures the numeric account's check replaces an
        // "Unlimited GB" already on screen.
        await(() -> text(activity, R.id.tv_monthly_allowance).equals("Unlimited GB"));
        enterCredentials(activity, "jane", "secret1", DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.fab).performClick();
        await(() -> text(activity, R.id.tv_monthly_allowance).equals("400 GB"));
    }

    @Test
    public void noStoredUsernameAsksForCredentials() throws Exception {
        MainActivity activity = start(new Intent());
        // With no stored user, the press shows the snackbar, a toast, and the credentials dialog.
        activity.findViewById(R.id.fab).performClick();
        await(() -> "Checking Usage".equals(snackbar(activity)));
        assertEquals("Please enter credentials first", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        MainActivity activity = checkUsage("jane", "wrong");
        await(() -> "Wrong username or password".equals(snackbar(activity)));
    }

    @Test
    public void anAnswerThatIsNotFiguresIsReported() throws Exception {
        // The server's answer for this account is not a set of figures the app can read.
        MainActivity activity = checkUsage("kim", "secret3");
        await(() -> "Unexpected answer from Telvio".equals(snackbar(activity)));
    }

    @Test
    public void unreachableUsageApiIsReported() throws Exception {
        // A port freed just now has no listener, so the request fails to connect.
        System.setProperty("usage.api", "http://127.0.0.1:" + freePort() + "/");
        MainActivity activity = checkUsage("jane", "secret1");
        await(() -> "Unable to reach Telvio".equals(snackbar(activity)));
    }
}
