/*
 * Plays one video from the URI in the "uid" extra with standard media controls, and closes when
 * playback completes.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solrifen.cnmooc.gzdx.phone.R;

/**
 * 课程预告片播放，extra "uid" 为视频地址；播完即关闭
 */
public class VideoPlayActivity extends Activity {
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);

		// The extra is required, because Uri.parse fails on a null string.
		String uid = getIntent().getStringExtra("uid");
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(uid));
		// VideoView remembers the start request and begins playing once the media is prepared, so
		// calling start straight after setting the URI is enough.
		videoView.start();
	}
}
