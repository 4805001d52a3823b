/*
 * Plays one chat message's voice clip when its icon is tapped. The file is cached in the
 * activity's cache dir under the last path segment of its URL and is downloaded first if absent.
 * The static isPlaying and currentPlayListener hold playback state for all instances. The playing
 * clip is marked by storing fileUrl in the activity's playMsgId, so a tap on the playing clip
 * stops it and a tap on another stops the old one first. The activity must be a
 * LiveShowChatActivity or a ChatActivity, as the playMsgId accessors cast to one of them.
 */
package com.cyveren.ss_android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.cyveren.ss_android.ChatActivity;
import com.cyveren.ss_android.LiveShowChatActivity;
import com.cyveren.ss_android.R;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicePlayClickListener implements View.OnClickListener {

	private EMMessage.ChatType chatType;
	String filePath;
	String fileName;
	String fileUrl;
	/**
	 * 
	 * @param v
	 *            : voice icon button
	 * @param adapter
	 * @param act
	 * @param jsonObject
	 *            : message whose "Content" holds the voice file url
	 */
	public VoicePlayClickListener(ImageButton v, BaseAdapter adapter,
			Activity act, JSONObject jsonObject) {
		this.adapter = adapter;

		voiceIconView = v;

		this.activity = act;
		this.jsonObject = jsonObject;
		try {
			// Content holds the file URL, and its last path segment names the cache file. Example:
			// a URL path ending in voice/abc.amr caches as abc.amr in the cache dir. A missing
			// Content leaves every field null, so onClick returns at once.
			fileUrl = jsonObject.getString("Content");
			fileName = Uri.parse(fileUrl).getLastPathSegment();

			filePath = act.getCacheDir().getAbsolutePath() + File.separator
					+ fileName;
			// A name that resolves outside the cache dir, such as a .. segment, clears both fields
			// so onClick does nothing.
			if (!isInsideDir(act.getCacheDir(), filePath)) {
				fileName = null;
				filePath = null;
			}

		} catch (JSONException e) {

		}

	}

	private static boolean isInsideDir(File dir, String path) {
		try {
			String base = dir.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator to base rejects the dir itself and sibling dirs sharing its
			// prefix. Example: with base .../cache, a path in .../cache2 fails.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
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
	public static VoicePlayClickListener currentPlayListener = null;
	JSONObject jsonObject;

	// 停止播放
	public void stopPlayVoice() {
		// Expects showAnimation to have run on this instance, since it stops voiceAnimation
		// without a null check.
		voiceAnimation.stop();

		voiceIconView.setImageResource(R.drawable.btn_voice_normal);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlaying = false;
		setplayMsgId(null);
		// Redraws the list so rows can read the cleared playMsgId.
		adapter.notifyDataSetChanged();
	}

	private void setplayMsgId(String ms) {
		// This is an exact class match, so a subclass of LiveShowChatActivity takes the
		// ChatActivity cast.
		if (activity.getClass().equals(LiveShowChatActivity.class)) {
			((LiveShowChatActivity) activity).playMsgId = ms;
		} else {
			((ChatActivity) activity).playMsgId = ms;
		}
	}

	private String getplayMsgId() {
		if (activity.getClass().equals(LiveShowChatActivity.class)) {
			return ((LiveShowChatActivity) activity).playMsgId;
		} else {
			return ((ChatActivity) activity).playMsgId;
		}

	}

	/**
	 * Returns quietly when the file is missing. fileUrl marks which message is playing. A failure
	 * to prepare or start releases the player and clears the mark, with no other sign.
	 */
	public void playVoice(String filePath) {
		if (!(new File(filePath).exists())) {
			return;
		}

			// The mark is set before preparing the player; the catch below clears it again if
			// preparing or starting fails.
			setplayMsgId(fileUrl); 

			AudioManager audioManager = (AudioManager) activity
					.getSystemService(Context.AUDIO_SERVICE);
			mediaPlayer = new MediaPlayer();
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);

			mediaPlayer
					.setAudioStreamType(AudioManager.STREAM_RING);
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				// The completion handler releases and nulls the player before calling
				// stopPlayVoice, so stopPlayVoice skips its own stop and release.
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mediaPlayer.release();
								mediaPlayer = null;
								stopPlayVoice(); // stop animation

							}

						});
				// Set only after prepare succeeds, so a failed clip never leaves isPlaying true.
				isPlaying = true;
				currentPlayListener = this;
				mediaPlayer.start();
				showAnimation();

			} catch (Exception e) {
				mediaPlayer.release();
				mediaPlayer = null;
				isPlaying = false;
				setplayMsgId(null);
			}

	}

	// show the voice playing animation
	private void showAnimation() {
		voiceIconView.setImageResource(R.anim.anim_voice_playing);
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	public static void downloadFile(String url) throws Exception {
	}

	@Override
	public void onClick(View v) {
		// A name that is empty, or that the constructor cleared, makes the tap do nothing.
		if (fileName== null||fileName.equals("")) {
			// not even file name
			return;
		}
		Log.d(TAG, activity.getCacheDir().getPath());

		try {
			// Tapping the clip that is playing only stops it. Tapping another clip stops the old
			// one and then plays this one. Any exception from stopping is ignored.
			if (isPlaying) {
				if (getplayMsgId() != null && getplayMsgId().equals(fileUrl)) {
					currentPlayListener.stopPlayVoice();

					return;
				}

				currentPlayListener.stopPlayVoice();
			}

		} catch (Exception e) {
		}

		final File file = new File(filePath);

		// A cached file plays at once without a download.
		if (file.exists() && file.isFile()) {
			playVoice(filePath);
			return;
		}

		// not cached yet: download the voice file, then play it
		AsyncHttpClient httpClient = new AsyncHttpClient();
		// The pattern .* lets the binary handler accept a response of any content type.
		String[] allowedTypes = new String[] { ".*" };

		httpClient.get(fileUrl, new BinaryHttpResponseHandler(allowedTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {

				try {
					// Any old file is deleted and recreated, so the new bytes replace it fully.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();

					OutputStream outAudio = new FileOutputStream(file);
					outAudio.write(binaryData);
					outAudio.close();

					playVoice(filePath);

				} catch (IOException e) {
					e.printStackTrace();
					// A partial file would pass for the cached clip on the next tap.
					file.delete();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				// A failed download only logs; nothing is cached and nothing plays.
				Log.e(TAG, "download aac failure");
			}
		});

	}

}
