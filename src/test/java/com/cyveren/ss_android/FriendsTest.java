/*
 * Robolectric tests of the main screen's conversation, contact and friend-request lists and of the
 * profile screen, driven through AppTestBase's sign-in, screen-opening and waiting helpers against
 * the stub server's JSON database (server.db). show and rows turn rows into pipe-joined strings,
 * so one assertEquals checks every row's texts and visibilities at once. Each test seeds the
 * server data or the chat SDK's stored conversation file before opening a screen. It then clicks
 * through the UI and checks the rendered strings, the next started activity and the server
 * records. A failing request is forced by setting server.jsonErrors, an "expired" token or a
 * record already changed on the server, and the test expects the screen to stay open.
 */
package com.cyveren.ss_android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.ss_android.adapter.ContactAdapter;
import com.cyveren.ss_android.model.LoginUser;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The main screen's conversation, contact and request lists, and users' profiles. */
public class FriendsTest extends AppTestBase {

    /** Each view's text when shown ("•" for a shown non-text view, "" when hidden), each followed by "|". */
    private static String show(View row, int... ids) {
        // A hidden view adds only the separator, so "|Alice|" means the first id was not visible
        // and the second was a TextView reading Alice; text is trimmed so padding spaces don't
        // matter.
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            View v = row.findViewById(id);
            s.append(v.getVisibility() != View.VISIBLE ? "" : v instanceof TextView ? ((TextView) v).getText().toString().trim() : "•").append('|');
        }
        return s.toString();
    }

    /** show() of every row, each bound into the previous row's view as a scrolling list recycles them. */
    private static String rows(ListView list, int... ids) {
        StringBuilder s = new StringBuilder();
        // v starts null so the adapter inflates the first row; every later position is bound into
        // the view returned for the previous one, so state an adapter forgets to reset (an unread
        // dot, a header, an avatar) shows up in the next row's output.
        View v = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(show(v = list.getAdapter().getView(i, v, list), ids)).append('\n');
        }
        return s.toString();
    }

    /**
     * Binds a fresh row (convertView null) and returns it, so the caller can inspect the clicked
     * row; the position doubles as the item id.
     */
    private static View tap(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
        return row;
    }

    /**
     * Clicks the tab button, then fails at once unless the tab's list became VISIBLE, so later
     * waits never run against a hidden list.
     */
    private static ListView tab(Activity main, int tab, int list) {
        main.findViewById(tab).performClick();
        ListView l = main.findViewById(list);
        assertEquals(View.VISIBLE, l.getVisibility());
        return l;
    }

    /**
     * The screens under test receive their subject as a JSON string in the "json" extra; this
     * parses it back.
     */
    private static JSONObject json(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("json"));
    }

    /**
     * Friendships are directed records, so 10001→10004 and 10004→10001 are looked up separately;
     * null means that direction does not exist.
     */
    private JSONObject friendship(String user, String friend) throws Exception {
        JSONArray all = server.db.getJSONArray("friendships");
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (f.getString("user").equals(user) && f.getString("friend").equals(friend)) return f;
        }
        return null;
    }

    /**
     * Sends a TXT message whose body is JSON with Type and Content; the list then previews type 1
     * as [图片], type 2 as [语音], type 7 as the unsupported-content text, and type 0 shows Content
     * itself.
     */
    private static void send(String to, int type, String content) throws Exception {
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
        m.addBody(new TextMessageBody(new JSONObject().put("Type", type).put("Content", content).toString()));
        m.setReceipt(to);
        EMChatManager.getInstance().sendMessage(m, null);
    }

    @Test
    public void conversationsShowNamePreviewTimeAndAnUnreadDotUntilOpened() throws Exception {
        // Signing in first gives the chat SDK a current user, so sends are recorded in 10001's
        // conversation store, which is then edited below.
        signIn("13800000001");
        send("10003", 1, "a.png");
        send("10003", 0, "你好[:D]");
        send("10002", 1, "b.png");
        send("10007", 2, "c.aac");
        send("10099", 7, "?");
        // As an earlier session leaves it: 10003's last message unread, each conversation (10000 + n) n minutes old.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "easemob/10001.json");
        // The SDK's stored conversations for user 10001, read back so times and unread counts can
        // be set before the main screen loads them.
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        JSONArray cs = stored.getJSONArray("conversations");
        long now = System.currentTimeMillis();
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            // n is the user id's last two digits, e.g. 10099 gives 99, so that conversation is 99
            // minutes old and sorts last; only 10003 is marked unread.
            int n = c.getInt("username") % 100;
            c.put("unread", n == 3 ? 1 : 0);
            JSONArray ms = c.getJSONArray("messages");
            // Adding k milliseconds keeps a conversation's messages in send order, so the later
            // text message, not the image, is 10003's last message.
            for (int k = 0; k < ms.length(); k++) ms.getJSONObject(k).put("time", now - 60000 * n + k);
        }
        // Written back before openMainScreen, so the list is built from this edited state rather
        // than from the live sends.
        Files.write(file.toPath(), stored.toString().getBytes(UTF_8));

        MainActivity main = openMainScreen("13800000001");
        ListView list = main.findViewById(R.id.list_conversation);
        waitUntil("the friends' names", () -> rows(list, R.id.tv_name).contains("老鲍"));
        // Rows run newest first: 10002 (2 min), 10003 (3 min, the only one with the dot), 10007 (7
        // min), then 10099, which has no profile and shows its id.
        assertEquals("|Alice|[图片]|\n•|老鲍|你好[:D]|\n|张伟|[语音]|\n|10099|[未能支持的内容]|\n",
                rows(list, R.id.iv_unread, R.id.tv_name, R.id.tv_last_msg));
        // Each row here is bound into a fresh view (convertView null), so the check sees only that
        // conversation's own time.
        View row = list.getAdapter().getView(3, null, list);
        // The expected time is formatted by the SDK's own DateUtils for the 99-minute-old message,
        // so the test doesn't depend on the format.
        assertEquals(DateUtils.getTimestampString(new Date(now - 60000 * 99)) + "|", show(row, R.id.msg_time));
        row = list.getAdapter().getView(0, null, list);
        ImageView avatar = row.findViewById(R.id.iv_avatar);
        waitUntil("Alice's avatar", () -> avatar.getDrawable() != null);
        // Rebinding row 3 into the row that showed the avatar must clear that avatar, since user
        // 10099 has no avatar to load.
        list.getAdapter().getView(3, row, list);
        assertNull("a stranger's row reused from Alice's keeps no avatar", avatar.getDrawable());
        // In "你好[:D]" the two Chinese characters fill offsets 0–1, so the smiley code spans 2 to 6
        // and must become exactly one ImageSpan.
        Spanned text = (Spanned) ((TextView) tap(list, 1).findViewById(R.id.tv_last_msg)).getText();
        assertEquals(1, text.getSpans(2, 6, ImageSpan.class).length);

        ChatActivity chat = next(ChatActivity.class);
        // The chat opened from the row is told the alias, not the raw nickname.
        assertEquals("老鲍", json(chat.getIntent()).getString("nickname_alias"));
        // Resuming the main screen as on return from the chat redraws the list, and the dot for
        // the now-read conversation is gone.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertEquals("|老鲍|", show(list.getAdapter().getView(1, null, list), R.id.iv_unread, R.id.tv_name));
    }

    @Test
    public void contactsRunByLetterWithHeadersDividersAndIndexAndOpenProfiles() throws Exception {
        // Three extra friends whose first letters are a digit, a lowercase letter and a capital;
        // the alias is JSON null so the nickname is shown.
        for (String[] f : new String[][]{{"10004", "9"}, {"10005", "a"}, {"10006", "Z"}}) {
            server.db.getJSONArray("friendships").put(new JSONObject().put("user", "10001").put("friend", f[0]).put("nickname_alias", JSONObject.NULL));
            find("users", "global_id", f[0]).put("first_letter", f[1]);
        }
        // An empty first letter must land in the "#" section along with the digit.
        find("users", "global_id", "10007").put("first_letter", "");
        find("users", "global_id", "10006").put("seller", true);
        ListView list = tab(openMainScreen("13800000001"), R.id.btn_tab_contact, R.id.list_contact);
        waitUntil("the friends", () -> list.getAdapter().getCount() == 6);
        // Sections come out A, B, Z, then "#" last: "a" joins A, while "9" and "" go to "#". The
        // divider appears only on a row followed by another in the same section (Alice before
        // Dave, Carol before 张伟), and only the first row of a section shows its header.
        assertEquals("A|Alice|美国|认证卖家|•|\n|Dave|日本|||\nB|老鲍|中国|||\nZ|Eve|中国|||\n#|Carol|香港||•|\n|张伟|中国|||\n",
                rows(list, R.id.tv_header, R.id.tv_name, R.id.tv_country, R.id.tv_seller, R.id.row_splitor));
        ContactAdapter index = (ContactAdapter) list.getAdapter();
        assertArrayEquals(new Object[]{"A", "B", "Z", "#"}, index.getSections());
        // Section 2 ("Z") starts at position 3 and section 3 ("#") at 4; position 5 (张伟) still
        // belongs to section 3.
        assertEquals(3, index.getPositionForSection(2));
        assertEquals(4, index.getPositionForSection(3));
        assertEquals(3, index.getSectionForPosition(5));
        // a second main screen's index is its own: empty until its contacts load
        ListView second = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.list_contact);
        assertEquals(0, ((ContactAdapter) second.getAdapter()).getSections().length);

        tap(list, 0);
        ProfileActivity alice = next(ProfileActivity.class);
        // Row 0 is user 10002, whose profile gets its id through the JSON extra.
        assertEquals("10002", json(alice.getIntent()).getString("global_id"));
        // The profile's live-show cell passes id and nickname as plain extras, not as JSON.
        alice.findViewById(R.id.liveshowCell).performClick();
        Intent shows = nextIntent();
        assertEquals(PersonalShowActivity.class.getName(), shows.getComponent().getClassName());
        assertEquals("10002", shows.getStringExtra("global_id"));
        assertEquals("Alice", shows.getStringExtra("nickname"));
    }

    @Test
    public void friendRequestsShowPendingAndAcceptedAndAcceptingMakesFriends() throws Exception {
        ListView list = tab(openMainScreen("13800000001"), R.id.btn_tab_new_friend, R.id.list_new_friend);
        waitUntil("the requests", () -> list.getAdapter().getCount() == 2);
        // A pending request shows the accept button; an accepted one hides it and shows the added
        // label instead.
        assertEquals("Carol|我是Carol|接受||\n张伟|我是张伟||已添加|\n",
                rows(list, R.id.tv_name, R.id.tv_request_msg, R.id.tv_accpet, R.id.tv_already_friend));
        View carol = list.getAdapter().getView(0, null, list);
        // accepted elsewhere meanwhile, which the server tells in JSON
        server.jsonErrors = true;
        find("friend_requests", "id", 2).put("status", "accept");
        carol.findViewById(R.id.tv_accpet).performClick();
        // The progress dialog must have been shown and then dismissed, which marks the end of the
        // failed request.
        waitUntil("the dialog to close", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // After the failure the row keeps its accept button and no added label.
        assertEquals("接受||", show(carol, R.id.tv_accpet, R.id.tv_already_friend));
        // Back to pending, so the second click succeeds.
        find("friend_requests", "id", 2).put("status", "pending");
        carol.findViewById(R.id.tv_accpet).performClick();
        waitUntil("the row to turn", () -> show(carol, R.id.tv_accpet, R.id.tv_already_friend).equals("|已添加|"));
        // Rebinding row 0 from scratch still shows it accepted, so the change is in the adapter's
        // data and not only in the clicked view.
        assertEquals("|已添加|", show(list.getAdapter().getView(0, null, list), R.id.tv_accpet, R.id.tv_already_friend));
        assertEquals("accept", find("friend_requests", "id", 2).getString("status"));
        // Accepting creates the friendship in both directions.
        assertNotNull(friendship("10001", "10004"));
        assertNotNull(friendship("10004", "10001"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFriendsProfileShowsTheAliasOpensTheChatAndTakesANewAlias() throws Exception {
        // Only the three fixture friends this time; row 1 is 10003, who has an alias.
        ListView list = tab(openMainScreen("13800000001"), R.id.btn_tab_contact, R.id.list_contact);
        waitUntil("the friends", () -> list.getAdapter().getCount() == 3);
        tap(list, 1);
        ProfileActivity bob = next(ProfileActivity.class);
        View screen = bob.getWindow().getDecorView();
        // A friend's profile shows the alias over the raw nickname, shows the more button and
        // hides the send-request row.
        assertEquals("老鲍|Bob|10003|•||", show(screen, R.id.tv_nickname, R.id.tv_raw_nickname, R.id.tv_uid, R.id.btn_more, R.id.row_send_friend_request));
        bob.findViewById(R.id.btn_send_msg).performClick();
        Intent chat = nextIntent();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("10003", json(chat).getString("global_id"));

        bob.findViewById(R.id.btn_more).performClick();
        ModifyALiasActivity modify = next(ModifyALiasActivity.class);
        EditText alias = modify.findViewById(R.id.et_nick_name);
        // The edit field starts empty with the current alias as hint, which is why the first save
        // is refused with a toast.
        assertEquals("老鲍", alias.getHint().toString());
        ArrayList<View> save = new ArrayList<>();
        // The save button is found by its text "保存" because the test has no id for it.
        modify.getWindow().getDecorView().findViewsWithText(save, "保存", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        assertEquals("请填写备注", ShadowToast.getTextOfLatestToast());
        alias.setText("鲍哥");
        // An expired token plus JSON errors makes the update fail, and the screen must stay open
        // with its dialog closed.
        server.jsonErrors = true;
        LoginUser.getCurrentUser().setToken("expired");
        save.get(0).performClick();
        waitUntil("the refusal told in JSON", () -> "修改备注失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || modify.isFinishing());
        // Restoring the stub server's token for 10001 lets the next save succeed.
        LoginUser.getCurrentUser().setToken("token-10001");
        save.get(0).performClick();
        waitUntil("the alias to be saved", modify::isFinishing);
        // A saved alias finishes the screen with result code 103 and the new name in the
        // "nickname" extra, and the server record holds it too.
        assertEquals(103, shadowOf(modify).getResultCode());
        assertEquals("鲍哥", shadowOf(modify).getResultIntent().getStringExtra("nickname"));
        assertEquals("鲍哥", friendship("10001", "10003").getString("nickname_alias"));
        // Delivering that result to the profile makes it show the new alias.
        returnResult(bob, modify);
        assertEquals("鲍哥|Bob|", show(screen, R.id.tv_nickname, R.id.tv_raw_nickname));
    }

    /** The profile of a user as a caller sends it (is_friend absent when null), with a friend request sent. */
    private ProfileActivity request(String id, String name, Boolean isFriend, String remark) throws Exception {
        // putOpt leaves is_friend out when isFriend is null, so the tests cover an absent key as
        // well as an explicit false.
        JSONObject user = new JSONObject().put("global_id", id).put("nickname", name).put("nickname_alias", JSONObject.NULL)
                .put("avatar_url", StubServer.FILES_URL + "avatar_" + id + ".png").put("country_code", "86")
                .put("seller", false).put("is_official_validate", false).putOpt("is_friend", isFriend);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("json", user.toString());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // A non-friend's profile hides both the more button and the send-message row.
        assertEquals("||", show(profile.getWindow().getDecorView(), R.id.btn_more, R.id.row_send_msg));
        ((EditText) profile.findViewById(R.id.et_remark)).setText(remark);
        profile.findViewById(R.id.btn_send_friend_request).performClick();
        return profile;
    }

    @Test
    public void aFriendRequestFromAProfileEndsAsTheServerAnswers() throws Exception {
        signIn("13800000001");
        // With is_friend absent the request ends in friendship: result code 105 and a friendship
        // record.
        ProfileActivity dave = request("10005", "Dave", null, "我是小明");
        waitUntil("Dave's answer", dave::isFinishing);
        assertEquals(105, shadowOf(dave).getResultCode());
        assertNotNull(friendship("10001", "10005"));

        // With is_friend false a pending request carrying the remark is stored, result code 104,
        // and no friendship yet.
        ProfileActivity eve = request("10006", "Eve", false, "交个朋友");
        waitUntil("Eve's answer", eve::isFinishing);
        assertEquals(104, shadowOf(eve).getResultCode());
        JSONObject sent = find("friend_requests", "to", "10006");
        assertEquals("10006|交个朋友|pending", sent.getString("to") + "|" + sent.getString("remark") + "|" + sent.getString("status"));
        assertNull(friendship("10001", "10006"));

        // 10002 is already a friend, so the server refuses with a toast and the profile stays
        // open.
        ProfileActivity alice = request("10002", "Alice", false, "hi");
        waitUntil("the server's refusal", () -> "已经是好友".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alice.isFinishing());

        // A failed request shows the failure toast, closes the dialog and keeps the profile.
        server.jsonErrors = true;
        LoginUser.getCurrentUser().setToken("expired");
        ProfileActivity carol = request("10004", "Carol", false, "hi");
        waitUntil("the failure told in JSON", () -> "失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || carol.isFinishing());
    }
}
