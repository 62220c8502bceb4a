package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import com.fenratix.posfinance.Fragment.BookingCusFragment;
import com.fenratix.posfinance.Socket.SocketService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import posserver.PosServer;

/** Starts the POS stand-in once for the test JVM, on the test data, and gives each test fresh state. */
public abstract class PosAppTestBase {
    /**
     * This path is relative to the working directory the tests run in.
     */
    public static final String DATA = "src/test/resources/pos-test-data.json";
    public static final String USER = "owner", PASSWORD = "secret";
    /**
     * Static, so one server serves every test in the JVM.
     */
    protected static PosServer server;

    protected static boolean serverStopped;
    protected SocketService socketService;

    @Before
    public void freshServer() throws Exception {
        // The server is started again only after stopServer. Otherwise the file is reloaded,
        // undoing any useData from the previous test.
        if (server == null || serverStopped) server = PosServer.start(DATA);
        else server.load(DATA);
        serverStopped = false;
        BookingCusFragment.isOpen = false; // static: a new process starts with it so
    }

    /** Serves other data than the test file: every list of the file must be there. */
    public static void useData(String json) throws Exception {
        // The server loads from a path, so the JSON goes into a temp file first.
        File file = File.createTempFile("pos-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server.load(file.getPath());
    }

    public static void stopServer() {
        server.stop();
        serverStopped = true;
    }

    /** Runs SocketService as the host runs a started service. */
    public SocketService startSocketService() {
        // Create, then startCommand with flags 0 and start id 1.
        socketService = Robolectric.buildService(SocketService.class).create().startCommand(0, 1).get();
        return socketService;
    }

    // the app's one request queue, null before its first request
    private static RequestQueue queue() throws Exception {
        // These field names must match MySingleton's private fields, or the reflection throws.
        Field instance = MySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object singleton = instance.get(null);
        if (singleton == null) return null;
        Field queueField = MySingleton.class.getDeclaredField("mRequestQueue");
        queueField.setAccessible(true);
        return (RequestQueue) queueField.get(singleton);
    }

    /** Waits until every request made so far has had its answer delivered. */
    public static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the screens' transactions make their requests
        waitFor("the answers", () -> {
            RequestQueue queue = queue();
            if (queue == null) return true;
            // The queue keeps each request in this set until it is finished after delivery. It
            // also changes the set from its own threads, hence the lock.
            Field currentField = RequestQueue.class.getDeclaredField("mCurrentRequests");
            currentField.setAccessible(true);
            Set<?> current = (Set<?>) currentField.get(queue);
            synchronized (current) {
                return current.isEmpty();
            }
        });
        // This runs the work that the answers posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // requests still under way belong to the test that made them
    @After
    public void dropRequests() throws Exception {
        if (socketService != null) socketService.onDestroy();
        RequestQueue queue = queue();
        if (queue == null) return;
        // Cancelling stops late answers from reaching the next test's screens. Clearing the
        // singleton makes the next test build a new queue.
        queue.cancelAll(request -> true);
        queue.stop();
        Field instance = MySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 10 s. The condition is checked before each round, and each round runs
        // posted main-thread work, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Signs in through the launcher and starts the MainActivity it opens. */
    public static MainActivity signIn() throws Exception {
        LoginActivity login = submitLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), PASSWORD);
        waitFor("sign-in", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Fills the sign-in form with the test user and that password, and presses the button. */
    public static LoginActivity submitLogin(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        // Reset so that a later read of the latest toast sees only toasts from this click.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }
}
