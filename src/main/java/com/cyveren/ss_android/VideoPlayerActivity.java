/*
 * Plays the video at the "url" intent extra in a VideoView with MediaController controls, starting
 * playback on every resume; the back handler simply closes the screen.
 */
package com.cyveren.ss_android;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends BaseActivity {
	 private MediaController mController;
	 private VideoView vv_video;
	 private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		url = getIntent().getStringExtra("url");
		//创建mediacontroller对象
		mController = new MediaController(this);
		vv_video = (VideoView) findViewById(R.id.vv_video);
		Uri uri=Uri.parse(url);
		vv_video.setVideoURI(uri);
		vv_video.setMediaController(mController);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so playback starts again when the screen returns to the
		// foreground.
		vv_video.start();
	}
	@Override
	public void back(View view) {
		finish();
	}
}
