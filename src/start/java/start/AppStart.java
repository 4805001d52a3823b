package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyveren.ss_android.Constant;
import com.cyveren.ss_android.SplashActivity;
import com.cyveren.ss_android.model.LoginUser;
import com.easemob.chat.EMChatManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The app's start under Robolectric, its host here: creates the application, starts SplashActivity
 * as the launcher would, starts each activity the app asks for as the system would, and writes a
 * PNG of the screen it comes to rest on. The stub backend answers the app's server calls.
 * With -Dstart.login=<mobile> that seed user's login is stored first, as after an earlier sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            String mobile = System.getProperty("start.login", "");
            if (!mobile.isEmpty()) {
                storeLogin(server, mobile);
            }
            Activity screen = launch();
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < 3000) {
                run(100);
                Activity next = next();
                if (next != null) {
                    screen = next;
                    quietSince = System.currentTimeMillis();
                }
            }
            File png = new File(System.getProperty("start.out", "target/start.png"));
            snapshot(screen, png);
            System.out.println("The app came to rest on " + screen.getClass().getSimpleName() + "; its picture: " + png);
        } finally {
            server.stop();
        }
    }

    /** Stores the login of the seed user with that mobile and logs the chat in, as an earlier sign-in would have. */
    public static void storeLogin(StubServer server, String mobile) throws Exception {
        JSONArray users = server.db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("mobile").equals(mobile)) {
                LoginUser user = new LoginUser(users.getJSONObject(i));
                user.save(RuntimeEnvironment.getApplication());
                EMChatManager.getInstance().login(user.getGlobalID(), Constant.HX_PWD, null);
                return;
            }
        }
        throw new IllegalArgumentException("no seed user with mobile " + mobile);
    }

    public static SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Runs the main looper through ms of app time, giving background threads real time too. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the app screen asked for next, as the system would; null when none is asked for. */
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void snapshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
