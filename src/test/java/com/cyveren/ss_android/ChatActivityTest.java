/*
 * Runs the chat screen against the chat SDK and the stub backend. Earlier text, image and voice
 * messages appear in a conversation, and typed text is sent as a JSON body. A held-down voice clip
 * is recorded from a synthetic tone, uploaded as AAC and sent, then played once after a download
 * and again from the cache.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.*;

import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import start.AppStart;

public class ChatActivityTest extends AppTestBase {
    /**
     * Base url of files on the stub upload host; image and voice messages carry such a url as
     * their Content.
     */
    private static final String F = "http://upload.vendor.example/files/";

    /**
     * Each chat message's text body is a JSON object with Type and Content.
     */
    private static JSONObject body(EMMessage m) throws Exception {
        return new JSONObject(((TextMessageBody) m.getBody()).getMessage());
    }

    /**
     * Sends a text message to global id 10003 through the SDK, so the conversation exists before
     * the app opens.
     */
    private static void say(String json) {
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
        m.addBody(new TextMessageBody(json));
        m.setReceipt("10003");
        EMChatManager.getInstance().sendMessage(m, null);
    }

    /**
     * Builds the row fresh from the adapter, so rows off screen can be checked too.
     */
    private static View row(ChatActivity chat, int i) {
        ListView l = (ListView) chat.findViewById(R.id.list);
        return l.getAdapter().getView(i, null, l);
    }

    private static ListView contacts(MainActivity main) throws Exception {
        ListView l = (ListView) main.findViewById(R.id.list_contact);
        // The contacts load in the background, and both tests need the list filled before they
        // choose a row.
        waitUntil("contacts", () -> l.getCount() > 0);
        return l;
    }

    @Test
    public void aConversationRowOpensTheChatWhichSendsTypedTextButRefusesEmptyText() throws Exception {
        signIn("13800000001");
        say("{\"Type\":0,\"Content\":\"你好[:D]\"}");
        say("{\"Type\":1,\"Content\":\"" + F + "msg_img_1.png\"}");
        // Type 2 is voice; its Length of 4 shows as 4'' in the row.
        say("{\"Type\":2,\"Content\":\"" + F + "..\",\"Length\":4}");
        MainActivity main = openMainScreen("13800000001");
        contacts(main);
        ((ListView) main.findViewById(R.id.list_conversation)).performItemClick(null, 0, 0);
        ChatActivity chat = next(ChatActivity.class);
        // The title is the friend's display name, not the id 10003.
        assertEquals("老鲍", ((TextView) chat.findViewById(R.id.txTitle)).getText().toString());
        ListView list = (ListView) chat.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        Spanned text = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText();
        assertEquals("你好[:D]", text.toString());
        // SmileUtils turns the one [:D] into a single ImageSpan, while the text itself keeps the
        // code.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertNotNull(row(chat, 1).findViewById(R.id.iv_pic));
        View voice = row(chat, 2);
        assertEquals("4''", ((TextView) voice.findViewById(R.id.tv_length)).getText().toString());

        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        input.setText("晚上好[):]");
        chat.findViewById(R.id.btn_send).performClick();
        List<EMMessage> sent = EMChatManager.getInstance().getConversation("10003").getAllMessages();
        // The three messages said before plus the one just sent; the empty tap added none.
        assertEquals(4, sent.size());
        assertEquals("{\"Type\":0,\"Content\":\"晚上好[):]\"}", body(sent.get(3)).toString());
        assertEquals(4, list.getCount());
        assertEquals("", input.getText().toString());

        // a clip whose name leaves the cache folder: the tap does nothing
        voice.findViewById(R.id.iv_voice).performClick();
        AppStart.run(300);
        // No message is marked as playing, and the voice click listener logged nothing.
        assertNull(chat.playMsgId);
        assertTrue(ShadowLog.getLogsForTag("VoicePlayClickListener").isEmpty());
    }

    @Test
    public void holdingToSpeakRecordsAnAacClipThatIsUploadedSentAndPlayedFromTheCache() throws Exception {
        AtomicInteger fed = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    // That is 32 bytes per millisecond, so a 3200-byte read sleeps 100 ms, pacing
                    // the feed like a live microphone.
                    Thread.sleep(len / 32); // 16-bit mono at 16 kHz
                } catch (InterruptedException e) {
                    return 0;
                }
                // n continues the sample count across reads, so the 440 Hz tone at amplitude 8000
                // has no seams. Each sample is written low byte first.
                for (int i = off, n = fed.getAndAdd(len / 2); i + 1 < off + len; i += 2, n++) {
                    short s = (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 16000));
                    b[i] = (byte) s;
                    b[i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        });
        MainActivity main = openMainScreen("13800000001");
        ListView contacts = contacts(main);
        for (int i = 0; i < contacts.getCount(); i++) {
            // The item whose json holds "10003" is the friend, and clicking it opens the profile.
            if (contacts.getItemAtPosition(i).toString().contains("\"10003\"")) contacts.performItemClick(null, i, i);
        }
        ProfileActivity profile = next(ProfileActivity.class);
        View send = profile.findViewById(R.id.btn_send_msg);
        waitUntil("send button", () -> send.isShown());
        send.performClick();
        ChatActivity chat = next(ChatActivity.class);

        View speak = chat.findViewById(R.id.btn_press_to_speak);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 16000 * 13 / 10 = 20800 samples fed, 1.3 s at 16 kHz, before the finger lifts.
        waitUntil("1.3 s of speech", () -> fed.get() > 16000 * 13 / 10);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        EMConversation conversation = EMChatManager.getInstance().getConversation("10003");
        waitUntil("the clip sent", () -> conversation.getMsgCount() == 1);

        // The server is fresh for each test, so its only file is the clip.
        String name = server.files.keySet().iterator().next();
        byte[] clip = server.files.get(name);
        assertTrue(name.endsWith(".aac"));
        // The first 12 bits are the ADTS sync word 0xFFF; the next lines read the sampling index
        // and the channel configuration.
        assertEquals(0xFFF, ((clip[0] & 0xFF) << 4) | ((clip[1] & 0xF0) >> 4));
        assertEquals(8, (clip[2] >> 2) & 0xF); // 16 kHz
        assertEquals(1, ((clip[2] & 1) << 2) | ((clip[3] >> 6) & 3)); // mono
        JSONObject sent = body(conversation.getLastMessage());
        assertEquals(2, sent.getInt("Type"));
        assertEquals(F + name, sent.getString("Content"));
        // 1.3 s of speech must give a Length of at least 1.
        assertTrue(sent.getInt("Length") >= 1);

        File cached = new File(chat.getCacheDir(), name);
        // The player shadow needs media info for the cached path; a 500 ms duration lets playback
        // end on its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        ImageButton play = (ImageButton) row(chat, 0).findViewById(R.id.iv_voice);
        play.performClick();
        waitUntil("playing", () -> (F + name).equals(chat.playMsgId));
        // The first tap downloads the clip into the cache under its uploaded name, byte for byte.
        assertArrayEquals(clip, Files.readAllBytes(cached.toPath()));
        assertTrue(play.getDrawable() instanceof AnimationDrawable);
        waitUntil("the end of the clip", () -> chat.playMsgId == null);

        server.files.clear(); // played again from the cache, not downloaded
        play.performClick();
        // playMsgId is set at once, as no download comes first.
        assertEquals(F + name, chat.playMsgId);
        assertTrue(play.getDrawable() instanceof AnimationDrawable);
        waitUntil("the end again", () -> chat.playMsgId == null);
    }
}
