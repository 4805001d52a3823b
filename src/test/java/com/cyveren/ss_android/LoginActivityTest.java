/*
 * Robolectric tests of the sign-in screen reached from the app's launch. signInWith types the
 * mobile number and password and clicks the login button. On success the login screen finishes,
 * the main screen starts, and the user is stored in LoginUser and signed into the chat SDK. Empty
 * fields or a wrong password leave the login screen up with a toast, start nothing and set no
 * current user.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.cyveren.ss_android.model.LoginUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import start.AppStart;

public class LoginActivityTest extends AppTestBase {

    private void signInWith(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signingInSavesTheUserLogsTheChatInAndOpensTheMainScreen() throws Exception {
        AppStart.launch();
        LoginActivity login = next(LoginActivity.class);
        signInWith(login, "13800000001", "123456");
        next(MainActivity.class);
        assertTrue(login.isFinishing());
        // LoginUser.load reads what was saved, so this checks the stored copy and not just the
        // in-memory user.
        LoginUser stored = LoginUser.load(login);
        assertEquals("10001", stored.getGlobalID());
        assertEquals("token-10001", stored.getToken());
        assertEquals("小明", stored.getNickname());
        assertEquals("10001", EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void emptyFieldsAndARefusedSignInKeepTheScreen() throws Exception {
        AppStart.launch();
        LoginActivity login = next(LoginActivity.class);
        // An empty password is rejected with a toast before any request is sent.
        signInWith(login, "13800000001", "");
        assertEquals("请填写手机号和密码", ShadowToast.getTextOfLatestToast());

        signInWith(login, "13800000001", "654321");
        // The stub server refuses this password; its message is shown as a toast.
        waitUntil("the server's refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(LoginUser.getCurrentUser());
    }
}
