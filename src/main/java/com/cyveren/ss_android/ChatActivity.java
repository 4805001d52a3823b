/*
 * Runs a one-to-one chat with the friend described by the "json" extra, over the chat SDK
 * conversation named by that friend's global_id. Typed text and recorded voice both end in send.
 * send wraps the content in the JSON body, sends it as an SDK text message and calls refresh,
 * which reloads every message of the conversation into the list. Voice uses a hold-to-talk button:
 * pressing starts recording, and releasing stops it. After a delay the file is read and uploaded,
 * and its url is sent. ChatAdapter chooses a row layout by the body's Type and draws sender name,
 * time, avatar and content.
 */
package com.cyveren.ss_android;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.cyveren.ss_android.adapter.VoicePlayClickListener;
import com.cyveren.ss_android.applib.controller.SSHelper;
import com.cyveren.ss_android.applib.controller.VoiceRecorderAAC;
import com.cyveren.ss_android.model.LoginUser;
import com.cyveren.ss_android.utils.SmileUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-to-one chat with the friend in the "json" extra. Every message body is a JSON text:
 * {"Type":0|1|2,"Content":...}, a voice message adding its "Length" in seconds.
 */
public class ChatActivity extends BaseActivity {

    /** The url of the voice clip playing, set by VoicePlayClickListener. */
    public String playMsgId;
    /**
     * The friend's JSON from the intent; its global_id names the conversation, and its avatar_url
     * is drawn on the friend's rows.
     */
    private JSONObject json;
    /**
     * Both the name of the conversation and the receiver of every sent message; a row whose sender
     * differs from it is drawn as the user's own.
     */
    private String globalId;
    private EMConversation conversation;
    /**
     * A copy of the conversation's messages, rebuilt by refresh; the adapter reads only this list.
     */
    private final List<EMMessage> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private ListView listView;
    private EditText et_sendmessage;
    private VoiceRecorderAAC voiceRecorder;
    /**
     * Created with the activity, so it posts to the main thread; the recorder gets the same
     * handler, and the delayed voice send is posted on it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        try {
            // JSON that cannot be parsed, or that has no global_id, ends the screen before any
            // view is filled, since everything below needs globalId.
            json = new JSONObject(getIntent().getStringExtra("json"));
            globalId = json.getString("global_id");
        } catch (JSONException e) {
            finish();
            return;
        }
        String name = SSHelper.getDisplayName(json);
        // Falls back to the global id when the friend has no display name; the friend's rows later
        // reuse this title as the sender name.
        txTitle.setText(TextUtils.isEmpty(name) ? globalId : name);
        conversation = EMChatManager.getInstance().getConversation(globalId);
        // Opening the chat counts every message received so far as read.
        conversation.markAllMessagesAsRead();

        et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
        listView = (ListView) findViewById(R.id.list);
        adapter = new ChatAdapter();
        listView.setAdapter(adapter);
        refresh();

        voiceRecorder = new VoiceRecorderAAC(handler);
        findViewById(R.id.btn_press_to_speak).setOnTouchListener(new View.OnTouchListener() {
            // Kept from the press to the release, so the release sends the file that the press
            // started.
            String voiceFilePath;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        // Records under the friend's and the user's global ids; the returned path
                        // is what the release later reads and uploads.
                        voiceFilePath = voiceRecorder.startRecording(globalId, LoginUser.getCurrentUser().getGlobalID(), getApplicationContext());
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        final String path = voiceFilePath;
                        // The clip length that ends up as the body's Length; it is taken now,
                        // while the file is read only after the delay.
                        final int length = voiceRecorder.stopRecording();
                        // The recorder's thread writes its last frame and closes the file after
                        // the read in progress, so the clip is read a little later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendVoice(path, length);
                            }
                        }, 300);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        // A gesture cancelled by the system drops the clip instead of sending it.
                        voiceRecorder.discardRecording();
                        return true;
                }
                // Other actions, such as moves, are left unhandled here.
                return false;
            }
        });
    }

    private void refresh() {
        messages.clear();
        messages.addAll(conversation.getAllMessages());
        adapter.notifyDataSetChanged();
        // Scrolls to the last row, so the newest message stays in view after each reload.
        listView.setSelection(messages.size() - 1);
    }

    public void onSendClicked(View v) {
        String text = et_sendmessage.getText().toString();
        // An empty message is refused with a toast; otherwise the text goes out as Type 0 and the
        // box is cleared.
        if (SSHelper.StringIsEmptyOrNull(text)) {
            Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }
        send(0, text, 0);
        et_sendmessage.setText("");
    }

    private void sendVoice(String path, final int length) {
        byte[] data;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            // Reads the whole clip into one array sized by the file's length; an unreadable file
            // drops the voice message without any notice.
            data = new byte[(int) file.length()];
            file.readFully(data);
            file.close();
        } catch (IOException e) {
            return;
        }
        // Uploaded as aac with 0 width and height; the last argument carries the clip length.
        SSHelper.UploadToQiniu(data, "aac", 0, 0, data.length, length, new SSHelper.QiniuUploadCallBack() {
            @Override
            public void onSuccess(int assetId, String url) {
                // The uploaded url becomes the Content, so the message carries the url and length
                // rather than the audio itself.
                send(2, url, length);
            }

            @Override
            public void onFailure(String err) {
                Toast.makeText(ChatActivity.this, "发送语音失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void send(int type, String content, int length) {
        // Example: a 3-second clip gives {"Type":2,"Content":"<url>","Length":3}, while text
        // bodies carry no Length. The key order in the JSON text follows the HashMap and is not
        // fixed.
        Map<String, Object> body = new HashMap<>();
        body.put("Type", type);
        body.put("Content", content);
        if (type == 2) {
            body.put("Length", length);
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // Every kind goes out as an SDK text message whose text is this JSON, so getItem can parse
        // any message back the same way.
        message.addBody(new TextMessageBody(new JSONObject(body).toString()));
        message.setReceipt(globalId);
        // With no callback, the list is refreshed at once rather than when sending finishes.
        EMChatManager.getInstance().sendMessage(message, null);
        refresh();
    }

    /**
     * Rows by message Type: 0 text with smileys, 1 image, 2 voice.
     */
    private class ChatAdapter extends BaseAdapter {
        /**
         * Indexed by Type, so the order must stay text, image, voice; getViewTypeCount reports
         * this length.
         */
        private final int[] layouts = {R.layout.row_received_message, R.layout.row_received_picture, R.layout.row_received_voice};

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public JSONObject getItem(int position) {
            try {
                // A body that is not valid JSON gives an empty object, which reads as Type 0 with
                // empty Content.
                return new JSONObject(((TextMessageBody) messages.get(position).getBody()).getMessage());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return layouts.length;
        }

        @Override
        public int getItemViewType(int position) {
            int type = getItem(position).optInt("Type");
            // A Type of 3 or more falls back to the text row; getView relies on this value to
            // index layouts.
            return type < layouts.length ? type : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (convertView == null) {
                // A recycled view is reused as it is, because the list hands back only a view of
                // the same type.
                convertView = getLayoutInflater().inflate(layouts[type], parent, false);
            }
            JSONObject body = getItem(position);
            EMMessage message = messages.get(position);
            // A message counts as the user's own whenever its sender is not the friend.
            boolean fromMe = !globalId.equals(message.getFrom());
            ((TextView) convertView.findViewById(R.id.tv_userid)).setText(fromMe ? LoginUser.getCurrentUser().getNickname() : txTitle.getText());
            ((TextView) convertView.findViewById(R.id.timestamp)).setText(SSHelper.getTimestampString(new Date(message.getMsgTime())));
            // The friend's avatar comes from the intent's JSON; an empty url leaves the image view
            // untouched.
            String avatar = fromMe ? LoginUser.getCurrentUser().getAvatarUrl() : json.optString("avatar_url");
            if (!TextUtils.isEmpty(avatar)) {
                Picasso.with(ChatActivity.this).load(avatar).into((ImageView) convertView.findViewById(R.id.iv_userhead));
            }
            String content = body.optString("Content");
            if (type == 0) {
                ((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(SmileUtils.getSmiledText(ChatActivity.this, content), TextView.BufferType.SPANNABLE);
            } else if (type == 1) {
                Picasso.with(ChatActivity.this).load(content).into((ImageView) convertView.findViewById(R.id.iv_pic));
            } else {
                ((TextView) convertView.findViewById(R.id.tv_length)).setText(String.format("%d''", body.optInt("Length")));
                ImageButton voice = (ImageButton) convertView.findViewById(R.id.iv_voice);
                // A new listener is set on each bind, so a recycled row plays the body of the
                // message it now shows.
                voice.setOnClickListener(new VoicePlayClickListener(voice, this, ChatActivity.this, body));
            }
            return convertView;
        }
    }
}
