/*
 * Robolectric tests of a seller's live-show list and its chat, from the profile entry point to the
 * screens a chat row opens. openShow waits for the two shows, clicks one, waits for its first page
 * of messages and returns the chat. row scrolls a position into view and returns its laid-out
 * child, so the checks see rows as the list displays them. The first test checks row types, texts,
 * nickname colours, the timestamp rule and the image, goods, buy and video targets. The second
 * pages in older messages with the reading position kept, and checks CNY prices and a small image
 * bound into a recycled row.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import start.AppStart;

public class LiveShowTest extends AppTestBase {
    /**
     * Prefix of the file URLs the expected image and video addresses are built from.
     */
    private static final String F = "http://upload.vendor.example/files/";

    /**
     * count is the number of messages the chat must load first: 20 for show 0, 6 for show 1 once
     * the later messages are added.
     */
    private static LiveShowChatActivity openShow(PersonalShowActivity shows, int i, int count) throws Exception {
        ListView l = (ListView) shows.findViewById(R.id.list);
        waitUntil("shows", () -> l.getCount() == 2);
        l.performItemClick(null, i, i);
        LiveShowChatActivity chat = next(LiveShowChatActivity.class);
        waitUntil("messages", () -> chat.getListView().getCount() == count);
        // Calls AppStart.run(100) before returning, so callers check the list after it has
        // settled.
        AppStart.run(100);
        return chat;
    }

    private static int id(ListView l, int i) {
        // Each list item is the message's JSON; optInt gives 0 when it has no id.
        return ((JSONObject) l.getItemAtPosition(i)).optInt("id");
    }

    private static View row(ListView l, int i) throws Exception {
        l.setSelection(i);
        AppStart.run(100);
        // The child index is the position minus the first visible one, since only laid-out rows
        // are children.
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static int time(View row) {
        // The timestamp view is VISIBLE only on rows that start a new time group, so the
        // visibility alone is compared.
        return row.findViewById(R.id.timestamp).getVisibility();
    }

    /** Every image of the group holds a drawable of that type, as Picasso delivers it. */
    private static boolean loaded(ViewGroup g, String type) {
        for (int i = 0; i < g.getChildCount(); i++) {
            Object d = ((ImageView) g.getChildAt(i)).getDrawable();
            // A null drawable or any other drawable class counts as not loaded yet, so waitUntil
            // keeps polling.
            if (d == null || !d.getClass().getSimpleName().equals(type)) return false;
        }
        return true;
    }

    /** The nickname line's colour; asserts the smileys became images. */
    private static int nameColor(View row, String text) {
        Spanned s = (Spanned) ((TextView) row.findViewById(R.id.tv_chatcontent)).getText();
        assertEquals(text, s.toString());
        assertEquals(text.contains("[:D]") ? 1 : 0, s.getSpans(0, s.length(), ImageSpan.class).length);
        // The colour span must start at offset 0 and end just past the first newline, e.g.
        // "Bob\n..." gives 4, so only the nickname line is coloured.
        ForegroundColorSpan c = s.getSpans(0, 1, ForegroundColorSpan.class)[0];
        assertEquals(s.toString().indexOf('\n') + 1, s.getSpanEnd(c));
        return c.getForegroundColor();
    }

    @Test
    public void aSellersShowOpensItsChatWhoseRowsOpenImagesGoodsAndVideo() throws Exception {
        MainActivity main = openMainScreen("13800000001");
        ListView contacts = (ListView) main.findViewById(R.id.list_contact);
        waitUntil("contacts", () -> contacts.getCount() > 0);
        for (int i = 0; i < contacts.getCount(); i++) {
            // Clicks the contact whose JSON mentions "10002"; any other contact is skipped.
            if (contacts.getItemAtPosition(i).toString().contains("\"10002\"")) contacts.performItemClick(null, i, i);
        }
        ProfileActivity profile = next(ProfileActivity.class);
        View cell = profile.findViewById(R.id.liveshowCell);
        // The live-show cell becomes visible only after the profile's shows load.
        waitUntil("show row", () -> cell.getVisibility() == View.VISIBLE);
        cell.performClick();
        PersonalShowActivity shows = next(PersonalShowActivity.class);
        assertEquals("Alice", text(shows, R.id.txTitle));
        LiveShowChatActivity chat = openShow(shows, 0, 20);
        assertEquals("Alice的美国直播", text(chat, R.id.txTitle));
        ListView list = chat.getListView();
        // The first page starts at message id 7, ends at id 26, and opens scrolled to the bottom
        // (last visible position 19).
        assertEquals(Arrays.asList(7, 26, 19), Arrays.asList(id(list, 0), id(list, 19), list.getLastVisiblePosition()));
        ListAdapter a = list.getAdapter();
        // Row types differ per message kind: the goods at 0 is type 4, the texts at 1 and 3 are 0
        // and 1, and positions 6 and 4 are 2 and 3.
        assertEquals(Arrays.asList(4, 0, 1, 2, 3), Arrays.asList(a.getItemViewType(0), a.getItemViewType(1), a.getItemViewType(3), a.getItemViewType(6), a.getItemViewType(4)));

        View goods = row(list, 0);
        assertEquals(Arrays.asList("Coach 托特包", "包邮价 $199.0", "预估人民币 约￥1390", View.VISIBLE),
                Arrays.asList(text(goods, R.id.tv_product_name), text(goods, R.id.tv_main_price), text(goods, R.id.tv_sub_price), time(goods)));
        // Only 15 s after the goods, so no timestamp is shown.
        View bob = row(list, 1); // 15 s after the goods
        assertEquals(Arrays.asList(0xFF929292, View.GONE), Arrays.asList(nameColor(bob, "Bob\n这个包有黑色吗？"), time(bob)));
        View host = row(list, 2);
        // The host's name carries a prefix and its own colour, and "[:D]" becomes an image.
        assertEquals(Arrays.asList(0xFFFA6400, View.GONE), Arrays.asList(nameColor(host, "[主持人]Alice\n有的，黑色和棕色都有[:D]"), time(host)));
        assertEquals("3''", text(row(list, 6), R.id.tv_length));
        // 270 s after the previous message, so this row shows its time.
        View image = row(list, 3); // 270 s later
        assertEquals(View.VISIBLE, time(image));
        image.findViewById(R.id.iv_pic).performClick();
        assertEquals(Arrays.asList(F + "msg_img_2.png"), next(ImageViewActivity.class).getIntent().getStringArrayListExtra("urls"));
        // Clicking the second goods image opens the viewer on page 1 with all three goods images.
        row(list, 0).findViewById(R.id.iv_goods2).performClick();
        ImageViewActivity viewer = next(ImageViewActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(Arrays.asList(F + "goods_101_1.png", F + "goods_101_2.png", F + "goods_101_3.png"), viewer.getIntent().getStringArrayListExtra("urls"));
        assertEquals(Arrays.asList(1, 3), Arrays.asList(pager.getCurrentItem(), pager.getChildCount()));
        assertNotNull(viewer.findViewById(R.id.image_load_progress));
        // Collecting garbage between polls checks that the pages still get their bitmaps when
        // nothing else holds the pending loads.
        waitUntil("pages, garbage collected while they load", () -> {
            System.gc();
            return loaded(pager, "BitmapDrawable");
        });

        row(list, 0).findViewById(R.id.btn_buy).performClick();
        ProductDetailActivity detail = next(ProductDetailActivity.class);
        Intent in = detail.getIntent();
        // Buying passes the goods id, the message JSON (id 7) and the show JSON (id 1).
        assertEquals(101, in.getIntExtra("goodsId", 0));
        assertEquals(7, new JSONObject(in.getStringExtra("json")).getInt("id"));
        assertEquals(1, new JSONObject(in.getStringExtra("jsonLiveShow")).getInt("id"));
        assertEquals(Arrays.asList("Coach 托特包", "包邮价 $199.0", "预估人民币 约￥1390"),
                Arrays.asList(text(detail, R.id.tv_product_name), text(detail, R.id.tv_main_price), text(detail, R.id.tv_sub_price)));
        ViewGroup images = (ViewGroup) detail.findViewById(R.id.ll_images);
        assertEquals(3, images.getChildCount());
        waitUntil("images", () -> loaded(images, "PicassoDrawable"));

        // Row 4 is the video message; its button opens the player on the video's URL.
        row(list, 4).findViewById(R.id.btn_video).performClick();
        VideoPlayerActivity player = next(VideoPlayerActivity.class);
        assertEquals(F + "video_1.mp4", shadowOf((VideoView) player.findViewById(R.id.vv_video)).getVideoURIString());
        player.findViewById(R.id.btn_back).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void olderMessagesPageInAboveTheReaderAndACnyShowPricesInYuan() throws Exception {
        signIn("13800000001");
        PersonalShowActivity shows = Robolectric.buildActivity(PersonalShowActivity.class,
                new Intent().putExtra("global_id", "10002").putExtra("nickname", "Alice")).setup().get();
        LiveShowChatActivity chat = openShow(shows, 0, 20);
        ListView list = chat.getListView();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.findViewById(R.id.swipe_layout);
        // Fires the SwipeRefreshLayout's listener read from its private field, the same call a
        // pull-down gesture makes.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil("older messages", () -> list.getCount() == 26);
        AppStart.run(100);
        // Six older messages (ids 1 to 6) are inserted above, and the first visible position moves
        // to 6 so id 7 stays where the reader left it.
        assertEquals(Arrays.asList(1, 7, 6), Arrays.asList(id(list, 0), id(list, 6), list.getFirstVisiblePosition()));

        list.setSelection(0);
        // later: goods whose images are smaller than their views, and a message of a type with no row
        server.db.getJSONArray("show_messages").put(new JSONObject(find("show_messages", "id", 28).toString()).put("id", 31)
                .put("TimeStamp", 1765100400).put("Images", new JSONArray().put(F + "avatar_10002.png").put(F + "avatar_10003.png")))
                .put(new JSONObject().put("id", 32).put("show_id", 2).put("From", "10002").put("TimeStamp", 1765100500).put("Type", 9));
        // Show 1 is the CNY show, expected to load six messages.
        ListView cny = openShow(shows, 1, 6).getListView();
        cny.setSelection(5);
        waitUntil("the list down to the message with no row type", () -> cny.getLastVisiblePosition() == 5);
        // the small goods bound into a laid-out goods row, as scrolling recycles rows
        View recycled = cny.getAdapter().getView(1, null, cny);
        // The goods row is measured at the list's width and laid out first, so iv_goods1 has a
        // real size before the small goods are bound into it.
        recycled.measure(View.MeasureSpec.makeMeasureSpec(cny.getWidth(), View.MeasureSpec.EXACTLY), 0);
        recycled.layout(0, 0, recycled.getMeasuredWidth(), recycled.getMeasuredHeight());
        cny.getAdapter().getView(4, recycled, cny);
        ImageView small = (ImageView) recycled.findViewById(R.id.iv_goods1);
        // The view is wider than 64 px, yet the loaded bitmap stays 64 px wide, so the small image
        // is not scaled up to the view.
        assertTrue(small.getWidth() > 64);
        waitUntil("the small image", () -> small.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals(64, ((BitmapDrawable) small.getDrawable()).getBitmap().getWidth());
        View goods = row(cny, 1);
        // A CNY price shows as the main price in yuan with an empty estimate line, in the list and
        // in the detail alike.
        assertEquals("包邮价 ￥299.0", text(goods, R.id.tv_main_price));
        assertEquals("", text(goods, R.id.tv_sub_price));
        goods.findViewById(R.id.btn_buy).performClick();
        ProductDetailActivity detail = next(ProductDetailActivity.class);
        assertEquals("包邮价 ￥299.0", text(detail, R.id.tv_main_price));
        assertEquals("", text(detail, R.id.tv_sub_price));
    }
}
