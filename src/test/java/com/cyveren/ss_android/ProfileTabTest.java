/*
 * Robolectric tests of the main screen's "me" tab: the user's details and avatar, the screens and
 * web pages its cells open, WeChat sharing, the auto-accept switch and logout. meTab opens the
 * main screen for user 10001 and selects the tab, storing the activity in main for the other
 * steps. share clicks a share target in the popup and reads back the request that was logged under
 * the "WXAPI" tag; req builds the expected request text. The settings test opens MySettingActivity
 * for a result and checks that the switch changes the server record and Setting together. It then
 * checks that logout clears the stored state and makes the main screen finish.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.model.Setting;
import com.easemob.chat.EMChatManager;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class ProfileTabTest extends AppTestBase {

    /**
     * The share title, and also the description of a moment share.
     */
    private static final String T = "我在店秀做直播代购，快来跟我一起逛街吧";
    private MainActivity main;

    private void meTab() throws Exception {
        main = openMainScreen("13800000001");
        main.findViewById(R.id.btn_tab_me).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shares through the popup's button, the avatar not in memory and garbage collected while it
     * loads; the request WeChat got, without its thumbnail size. */
    private String share(Activity a, int button) throws Exception {
        ShadowLog.clear();
        // Clearing Picasso's memory cache through its private field forces the avatar to load
        // again, so the share has to wait for it.
        ReflectionHelpers.<Cache>getField(Picasso.with(a), "cache").clear();
        a.findViewById(R.id.container_share).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        waitUntil("the share", () -> {
            System.gc();
            // Done once the request is logged and the progress dialog is closed; gc on every poll
            // checks the avatar load survives collection.
            return !ShadowLog.getLogsForTag("WXAPI").isEmpty() && !ShadowDialog.getLatestDialog().isShowing();
        });
        String m = ShadowLog.getLogsForTag("WXAPI").get(0).msg;
        // The thumbnail size is the number after the last '='; it varies with encoding, so it is
        // range-checked and cut from the returned text.
        int thumb = Integer.parseInt(m.substring(m.lastIndexOf('=') + 1));
        assertTrue("WeChat takes a thumbnail up to 32 KB: " + thumb, thumb > 0 && thumb <= 32768);
        return m.substring(0, m.lastIndexOf(" thumb="));
    }

    private static Bitmap decode(String file) throws Exception {
        // The stub server's avatar file, read from disk relative to the working directory, to
        // compare pixels with what the screen shows.
        byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/files", file));
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * The logged request format: scene, title, description and a page URL carrying the sharer's id
     * on the given host.
     */
    private static String req(String scene, String description, String id, String host) {
        return "sendReq scene=" + scene + " title=" + T + " description=" + description
                + " url=http://" + host + "/mobile/users/shopping_shows?global_id=" + id;
    }

    @Test
    public void theTabShowsMeAndOpensMyScreensAndWebPages() throws Exception {
        meTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_setting).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_conversation).getVisibility());
        assertEquals("小明", text(main, R.id.tv_setting_nickname));
        assertEquals("10001", text(main, R.id.tv_setting_uid));
        ImageView bg = main.findViewById(R.id.iv_setting_avantar);
        ImageView circle = main.findViewById(R.id.iv_setting_avantar_circle);
        waitUntil("the avatar", () -> bg.getDrawable() != null);
        Bitmap avatar = ((BitmapDrawable) bg.getDrawable()).getBitmap();
        // The avatar shown equals the stub file pixel for pixel, and the round avatar wraps that
        // same bitmap instance.
        assertTrue(avatar.sameAs(decode("avatar_10001.png")));
        assertSame(avatar, ((RoundedDrawable) circle.getDrawable()).getSourceBitmap());

        // Cells and expected screens are paired by index; the round avatar opens the basic
        // settings screen.
        int[] cells = {R.id.btn_my_setting, R.id.adressCell, R.id.iv_setting_avantar_circle};
        Class<?>[] screens = {MySettingActivity.class, AddressListActivity.class, BasicSettingActivity.class};
        for (int i = 0; i < cells.length; i++) {
            main.findViewById(cells[i]).performClick();
            assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
        }
        String o = "http://app.vendor.example/mobile/orders";
        int[] pages = {R.id.btn_all_order, R.id.btn_unfinished_order, R.id.btn_unshiped_order, R.id.btn_finished_order, R.id.faqCell};
        String[] urls = {o, o + "/shipping", o + "/shipped", o + "/finished", "http://www.vendor.example/m_b_faq.html"};
        for (int i = 0; i < pages.length; i++) {
            main.findViewById(pages[i]).performClick();
            WebActivity web = next(WebActivity.class);
            // The first four pages are order lists with one title; the fifth is the FAQ.
            assertEquals(i < 4 ? "订单管理" : "帮助&反馈", text(web, R.id.txTitle));
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void myIdAndAProfileGoToAWeChatFriendOrMoment() throws Exception {
        meTab();
        String host = "app.vendor.example";
        // Sharing to a friend describes the user by nickname and id; a moment uses the title as
        // its description.
        assertEquals(req("session", "我是小明，我的店秀号是：10001，我在店秀等你", "10001", host), share(main, R.id.btn_wx_friend));
        assertEquals(req("timeline", T, "10001", host), share(main, R.id.btn_wx_moment));

        main.findViewById(R.id.btn_tab_contact).performClick();
        ListView contacts = main.findViewById(R.id.list_contact);
        waitUntil("the contacts", () -> contacts.getCount() > 0);
        int bob = 0;
        while (!((JSONObject) contacts.getItemAtPosition(bob)).getString("global_id").equals("10003")) bob++;
        contacts.performItemClick(null, bob, 0);
        ProfileActivity profile = next(ProfileActivity.class);
        // A profile's share uses the profile owner's name and id, and a different host from the
        // tab's own share.
        assertEquals(req("session", "我是老鲍，我的店秀号是：10003，我在店秀等你", "10003", "app.example"), share(profile, R.id.btn_wx_friend));
        assertEquals(req("timeline", T, "10003", "app.example"), share(profile, R.id.btn_wx_moment));
    }

    @Test
    public void theSwitchFollowsTheServerAndLogoutClosesMainForSignIn() throws Exception {
        meTab();
        main.findViewById(R.id.btn_my_setting).performClick();
        // Settings are opened for a result with request code 1.
        assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        MySettingActivity s = next(MySettingActivity.class);
        assertEquals("设置", text(s, R.id.txTitle));
        Switch sw = s.findViewById(R.id.switch_iaafr);
        JSONObject onServer = find("users", "global_id", "10001").getJSONObject("settings");
        // the switch shows auto-accept on; Setting stores the server's need to verify, its inverse
        for (int i = 0; i < 2; i++) {
            if (i > 0) sw.performClick();
            boolean on = sw.isChecked();
            waitUntil("the server and Setting to follow", () -> onServer.optBoolean("auto_accept_friend_request") == on
                    && Setting.load(s).isAutoAcceptFriendRequest() != on);
        }

        ((ViewGroup) sw.getParent()).getChildAt(2).performClick();
        next(LoginActivity.class);
        // Logout starts the login screen and returns RESULT_EXIT, after clearing the stored login,
        // the "Setting" preferences and the chat session.
        assertEquals(Constant.RESULT_EXIT, shadowOf(s).getResultCode());
        assertNull(LoginUser.load(s));
        assertTrue(s.getSharedPreferences("Setting", 0).getAll().isEmpty());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // Handing that result to the main screen makes it finish.
        returnResult(main, s);
        assertTrue(main.isFinishing());
    }
}
