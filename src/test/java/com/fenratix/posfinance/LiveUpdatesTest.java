/*
 * Drives the app through a second raw socket connection (the "till") registered under the same
 * licence. The till sends insert and update messages, and the tests wait for the app's
 * notifications, dashboard badges and reloaded lists to follow. The till also reads the lines the
 * app sends after approvals. Each test signs in through signedInWithSocket, which starts
 * SocketService and waits until the server counts both connections for the licence. Only after
 * that are messages certain to reach the app.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenratix.posfinance.Fragment.BookingCusFragment;
import com.fenratix.posfinance.Fragment.OrderFragment;
import com.fenratix.posfinance.Fragment.WelcomeFragment;
import com.fenratix.posfinance.Socket.SocketService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest extends PosAppTestBase {
    /**
     * Opened anew before each test and closed after it, so every test begins with exactly one till
     * registration for the licence.
     */
    Socket till; // a second device of the same salon
    PrintWriter tillOut;
    BufferedReader tillIn;

    @Before
    public void connectTheTill() throws Exception {
        till = new Socket("pos-server.example", 1336);
        // Autoflush is on so each println reaches the server at once; without it the register and
        // message lines could sit in the writer's buffer and the waits would time out.
        tillOut = new PrintWriter(till.getOutputStream(), true);
        tillIn = new BufferedReader(new InputStreamReader(till.getInputStream(), "UTF-8"));
        // Uses the same licence that server.registered counts, which is how signedInWithSocket
        // knows the till is one of the two connections.
        tillOut.println("{\"action\":\"register\",\"data\":\"LIC-TEST\"}");
    }

    @After
    public void closeTheTill() throws Exception {
        // Closing the socket is the only teardown here; the base class's @After destroys the app's
        // service and drops its requests.
        till.close();
    }

    /**
     * Module and action are pasted into the JSON text without escaping, so callers pass plain
     * words; msg is always the module and action joined by a space.
     */
    void tillSends(String module, String action) {
        tillOut.println("{\"action\":\"message\",\"data\":{\"module\":\"" + module + "\",\"action\":\"" + action
                + "\",\"msg\":\"" + module + " " + action + "\"}}");
    }

    /** Signs in with the service running and registered, as the app runs after sign-in. */
    MainActivity signedInWithSocket() throws Exception {
        MainActivity main = signIn();
        settle();
        startSocketService();
        // Two is the till from @Before plus the app's SocketService; before that count is reached
        // a message sent by the till might not reach the app.
        waitFor("the app and the till registered", () -> server.registered("LIC-TEST") == 2);
        return main;
    }

    /**
     * Scans every notification recorded so far rather than the latest, so an earlier module's
     * notification does not hide a later one.
     */
    static boolean notified(int extra) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // A content intent without the "noti" extra reads as -1, which matches none of the
            // codes the tests look for.
            if (shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("noti", -1) == extra) return true;
        }
        return false;
    }

    @Test
    public void insertsPostNotificationsThatOpenTheirScreens() throws Exception {
        signedInWithSocket().findViewById(R.id.signOut).performClick();
        settle();
        // The service built by startSocketService is not stopped by the activity under the test
        // runner, so it is destroyed by hand; the server's count then falls back to the till
        // alone.
        socketService.onDestroy(); // sign-out stopped the service: the next sign-in must start it again
        waitFor("the old connection gone", () -> server.registered("LIC-TEST") == 1);
        // Clearing the recorded starts means the check after the second sign-in sees the start
        // made by that sign-in, not one left over from the first.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        signedInWithSocket();
        assertEquals(SocketService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Four parallel arrays: entry i gives the module the till announces, the "noti" code its
        // notification must carry, the screen that code opens and the drawer label that must be
        // highlighted there.
        String[] modules = {"booking", "order", "welcome"};
        int[] extras = {1502, 1995, 1234};
        Class<?>[] screens = {BookingCusFragment.class, OrderFragment.class, WelcomeFragment.class};
        int[] labels = {R.id.txt3, R.id.txt10, R.id.txt11};
        for (int i = 0; i < modules.length; i++) {
            tillSends(modules[i], "insert");
            // Copied into a local because the lambda below cannot capture the changing loop index
            // i.
            int extra = extras[i];
            waitFor(modules[i] + " notification", () -> notified(extra));
            // Opening MainActivity with the same extra as the notification's intent stands in for
            // the user tapping that notification.
            Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("noti", extra);
            MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
            settle();
            assertEquals(screens[i], ScreenJobsTest.screen(opened).getClass());
            assertTrue(ScreenJobsTest.highlighted(opened, labels[i]));
        }
    }

    @Test
    public void dashboardBadgesFollowInsertsAndUpdatesAndOpenListsReload() throws Exception {
        MainActivity main = signedInWithSocket();
        View dashboard = ScreenJobsTest.screen(main).getView();
        tillSends("booking", "insert");
        // The file's data gives 2 waiting bookings, as ScreenJobsTest's dashboard test asserts, so
        // an insert must raise the badge to 3.
        waitFor("booking badge 3", () -> ScreenJobsTest.text(dashboard, R.id.txtCountBooking).equals("3"));
        tillSends("welcome", "insert");
        waitFor("welcome badge 3", () -> ScreenJobsTest.text(dashboard, R.id.txtCountWelcome).equals("3"));
        // After the insert took it to 3, an update must bring the booking badge down to 2, so the
        // dashboard follows both kinds of message.
        tillSends("booking", "update");
        waitFor("booking badge 2", () -> ScreenJobsTest.text(dashboard, R.id.txtCountBooking).equals("2"));

        // Each call moves one entry of the data file by one day and checks the open list's new
        // count. Orders go from 1 to 2, bookings from 3 to 2 and welcomes from 2 to 1, starting
        // from the counts ScreenJobsTest asserts for the file.
        reloads(main, R.id.menu_order, R.id.lstOrder, "order", "\"day\": -7, \"time\"", "\"day\": 0, \"time\"", 2);
        reloads(main, R.id.menu_booking_cus, R.id.lstIncome, "booking", "\"555-0103\", \"day\": 0", "\"555-0103\", \"day\": 1", 2);
        reloads(main, R.id.menu_welcome, R.id.lstOrder, "welcome", "\"\", \"day\": 0", "\"\", \"day\": 1", 1);
    }

    // the till changes the data that the open screen shows, then tells of it
    void reloads(MainActivity main, int row, int listId, String module, String from, String to,
                 int count) throws Exception {
        main.findViewById(row).performClick();
        settle();
        // The test file is read again on every call, so only one replacement is served at a time
        // and earlier calls' changes do not pile up.
        String data = new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8");
        useData(data.replace(from, to));
        tillSends(module, "update");
        // The screen is looked up again on each poll, so the check follows whatever fragment the
        // reload leaves in the frame.
        waitFor(module + " reloaded", () -> ((ListView) ScreenJobsTest.screen(main).getView()
                .findViewById(listId)).getAdapter().getCount() == count);
    }

    @Test
    public void aClosedConnectionIsMadeAgainAndSendingWithoutOneIsHarmless() throws Exception {
        signedInWithSocket();
        // Once the server is stopped, the base's freshServer starts a new one instead of
        // reloading, because serverStopped is set.
        stopServer(); // the server closes every connection
        waitFor("the connection dropped", () -> SocketService.socket == null);
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on background threads would not fail the test by themselves, so the default
        // handler records them; the finally block restores it so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            WelcomeFragment.welcomeSocket.onApprove(new JSONObject());
            BookingCusFragment.bookingSocket.onUpdate(new JSONObject());
            // Gives any thread started by the two sends time to fail before the check reads
            // crash[0].
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
        freshServer();
        // Clearing the recorded starts makes the next assertion see only a start made by the
        // activity built below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup(); // the app comes back to the front
        assertEquals(SocketService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void approvalsReachTheOtherDevices() throws Exception {
        MainActivity main = signedInWithSocket();
        main.findViewById(R.id.menu_booking_cus).performClick();
        settle();
        View bookings = ScreenJobsTest.screen(main).getView();
        ((ListView) bookings.findViewById(R.id.lstIncome)).performItemClick(null, 0, 0);
        bookings.findViewById(R.id.btnConfirmBook).performClick();
        settle();
        // readLine blocks until the app's approval arrives at the till, so no waitFor is needed;
        // the line carries the module, action and msg fields checked below.
        JSONObject line = new JSONObject(tillIn.readLine());
        assertEquals("booking", line.getString("module"));
        assertEquals("update", line.getString("action"));
        assertEquals("Booking of Anna approved", line.getString("msg"));

        main.findViewById(R.id.menu_welcome).performClick();
        settle();
        ((ListView) ScreenJobsTest.screen(main).getView().findViewById(R.id.lstOrder)).performItemClick(null, 0, 0);
        // The approval dialog's negative button is the one that approves, as ScreenJobsTest also
        // presses for welcomes.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        line = new JSONObject(tillIn.readLine());
        assertEquals("welcome", line.getString("module"));
        assertEquals("Welcome of Chi approved", line.getString("msg"));
    }
}
