package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import posserver.PosServer;

/** Starts the POS stand-in once for the test JVM, on the test data, and gives each test fresh state. */
public abstract class PosAppTestBase {
    public static final String DATA = "src/test/resources/pos-test-data.json";
    public static final String USER = "owner", PASSWORD = "secret";
    protected static PosServer server;

    @Before
    public void freshServer() throws Exception {
        if (server == null) server = PosServer.start(DATA);
        else server.load(DATA);
    }

    // requests still under way belong to the test that made them
    @After
    public void dropRequests() throws Exception {
        Field instance = MySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object singleton = instance.get(null);
        if (singleton == null) return;
        Field queueField = MySingleton.class.getDeclaredField("mRequestQueue");
        queueField.setAccessible(true);
        RequestQueue queue = (RequestQueue) queueField.get(singleton);
        queue.cancelAll(request -> true);
        queue.stop();
        instance.set(null, null);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Signs in through the launcher and starts the MainActivity it opens. */
    public static MainActivity signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUserName)).setText(USER);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("sign-in", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
