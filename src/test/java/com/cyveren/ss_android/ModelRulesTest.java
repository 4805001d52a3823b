package com.cyveren.ss_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.model.Setting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStoredLoginWithoutTokenMobileOrGlobalIdIsWiped() throws Exception {
        String[] required = {"token", "mobile", "global_id"};
        for (String key : required) {
            JSONObject json = new JSONObject("{token:'t',mobile:'138',global_id:'1',country_code:'86',nickname:'n',email:'e',avatar_url:'a',seller:true}");
            json.put(key, "");
            new LoginUser(json).save(context);
            assertNull(key, LoginUser.load(context));
            assertNull(key, LoginUser.getCurrentUser());
            assertFalse(key, context.getSharedPreferences("LoginUser", Context.MODE_PRIVATE).contains("nickname"));
        }
        assertEquals("138", context.getSharedPreferences(LoginUser.SP_LAST_LOGIN, Context.MODE_PRIVATE).getString("mobile", null));
    }

    @Test
    public void aLoginReplyIsReadInOrderUpToTheFirstMissingKey() throws Exception {
        LoginUser user = new LoginUser(new JSONObject("{mobile:'138',global_id:'1',nickname:'n',seller:true}"));
        assertNull(user.getToken());
        assertEquals("1", user.getGlobalID());
        assertNull(user.getNickname());
        assertFalse(user.isSeller());
    }

    @Test
    public void settingIsTheDefaultUntilLoadedAndAfterClear() {
        Setting saved = new Setting();
        saved.setIsAutoAcceptFriendRequest(true);
        saved.save(context);
        Setting.clear(context);
        assertFalse(Setting.getCurrenctSetting().isAutoAcceptFriendRequest());
        saved.save(context);
        assertTrue(Setting.load(context).isAutoAcceptFriendRequest());
    }
}
