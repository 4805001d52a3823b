/*
 * A click listener whose onClick only writes a fixed debug log line. The five-argument constructor
 * keeps the icon button, the activity, the JSON object and the message's chat type. It needs a
 * non-null message, since it reads the chat type from it.
 */
package com.cyveren.ss_android.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;

import org.json.JSONObject;

public class TestListener implements View.OnClickListener {

	public TestListener() {
		voiceBody = null;
	}

	
	private static final String TAG = "VoicePlayClickListener";
	EMMessage message;
	VoiceMessageBody voiceBody;
	ImageView iv_read_status;
	// 动画
	private AnimationDrawable voiceAnimation = null;
	MediaPlayer mediaPlayer = null;
	ImageButton voiceIconView;

	private BaseAdapter adapter;
	Activity activity;
	// 是否正在播放
	public static boolean isPlaying = false;
	/**
	 * Static, so its value is shared by every instance and by all code that reads it.
	 */
	public static VoicePlayClickListener currentPlayListener = null;
	private EMMessage.ChatType chatType;
	JSONObject jsonObject;

	public TestListener(EMMessage message, ImageButton v, BaseAdapter adapter,
			Activity act, JSONObject jsonObject) {
		 
		voiceIconView = v;
		this.activity = act;
		chatType = message.getChatType();
		this.jsonObject = jsonObject;
	}

	@Override
	public void onClick(View v) {
		Log.d("a", "b");
	}

}
