package com.cyveren.ss_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyveren.ss_android.model.LoginUser;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppStart;
import stubserver.StubServer;

/**
 * The jobs' tests run the app as its start does (start/AppStart), against a fresh stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The seed user with that mobile, signed in before: stored login and chat login. */
    protected LoginUser signIn(String mobile) throws Exception {
        AppStart.storeLogin(server, mobile);
        return LoginUser.getCurrentUser();
    }

    /** Signs that seed user in and starts the app, which comes to rest on the main screen. */
    protected MainActivity openMainScreen(String mobile) throws Exception {
        signIn(mobile);
        AppStart.launch();
        return next(MainActivity.class);
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            AppStart.run(50);
        }
    }

    /** Waits for the app to start its next screen, starts it as the system would, and checks it. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        Activity[] started = new Activity[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            try {
                return (started[0] = AppStart.next()) != null;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue("started " + started[0], type.isInstance(started[0]));
        return type.cast(started[0]);
    }

    /** The next intent the app started, such as the camera's or the gallery's, not run. */
    protected static Intent nextIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Hands the finished screen's result back to the screen that asked for it, as the system would. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The first record in the server's list whose key holds that value; null when none. */
    protected JSONObject find(String list, String key, Object value) throws JSONException {
        synchronized (server.db) {
            JSONArray array = server.db.getJSONArray(list);
            for (int i = 0; i < array.length(); i++) {
                if (String.valueOf(value).equals(array.getJSONObject(i).optString(key))) {
                    return array.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
