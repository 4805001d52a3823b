/*
 * Checks LoginUser's persistence rule: saving a user whose token is empty stores nothing. load
 * then returns null, no current user is set and the "LoginUser" preferences hold no nickname. The
 * last-login preferences still keep the mobile number.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.cyveren.ss_android.model.LoginUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredLoginWithoutATokenIsWiped() throws Exception {
        // org.json reads unquoted keys and single-quoted strings, so the JSON can be written
        // compactly.
        JSONObject json = new JSONObject("{token:'',mobile:'138',global_id:'1',country_code:'86',nickname:'n',email:'e',avatar_url:'a',seller:true}");
        new LoginUser(json).save(context);
        assertNull(LoginUser.load(context));
        assertNull(LoginUser.getCurrentUser());
        assertFalse(context.getSharedPreferences("LoginUser", Context.MODE_PRIVATE).contains("nickname"));
        assertEquals("138", context.getSharedPreferences(LoginUser.SP_LAST_LOGIN, Context.MODE_PRIVATE).getString("mobile", null));
    }
}
