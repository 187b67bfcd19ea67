/*
 * Wraps one MediaPlayer for the lifetime of the service and hands it to bound clients through the
 * IMediaPlaybackService binder. A client calls openFileAsync, waits for the asyncopencomplete
 * broadcast, then calls play; the player's listeners turn preparation, errors and the end of the
 * stream into broadcast intents. The mPrepared flag gates everything, so before preparation
 * duration and position answer -1 while play and seek do nothing. stop resets the player and
 * removes the ongoing notification that play posts.
 */
package com.lanbelia.subway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the radio stream for SubwayOnline. openFileAsync prepares the stream in the background and
 * broadcasts asyncopencomplete once it can play, asyncopenerror when it fails, and
 * playbackcomplete at its end.
 */
public class MediaPlaybackService extends Service {

	static final int PLAYBACK_NOTIFICATION = 123467;

	private MediaPlayer mPlayer;
	/**
	 * True only between onPrepared and the next stop; MediaPlayer stop, getDuration and the like
	 * are only called while it holds.
	 */
	private boolean mPrepared = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				notifyChange("com.lanbelia.subway.asyncopencomplete");
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stop();
				notifyChange("com.lanbelia.subway.asyncopenerror");
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stop();
				notifyChange("com.lanbelia.subway.playbackcomplete");
			}
		});
	}

	@Override
	public void onDestroy() {
		stop();
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void notifyChange(String what) {
		sendBroadcast(new Intent(what));
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	void openFileAsync(String path) {
		// Resetting first returns the player to its idle state, which setDataSource needs when a
		// stream was already open.
		stop();
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepareAsync();
		} catch (IOException e) {
			mPlayer.reset();
			notifyChange("com.lanbelia.subway.asyncopenerror");
		}
	}

	void play() {
		if (mPrepared && !mPlayer.isPlaying()) {
			mPlayer.start();
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(PreferencesSettings.getTrackName(this))
					.setOngoing(true).build();
			getNotificationManager().notify(PLAYBACK_NOTIFICATION, notification);
		}
	}

	void stop() {
		if (mPrepared) {
			mPlayer.stop();
		}
		mPlayer.reset();
		mPrepared = false;
		getNotificationManager().cancel(PLAYBACK_NOTIFICATION);
	}

	private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
		public boolean isPlaying() {
			return mPrepared && mPlayer.isPlaying();
		}

		public void stop() {
			MediaPlaybackService.this.stop();
		}

		public void openFileAsync(String path) {
			MediaPlaybackService.this.openFileAsync(path);
		}

		public long duration() {
			return mPrepared ? mPlayer.getDuration() : -1;
		}

		public void play() {
			MediaPlaybackService.this.play();
		}

		public void seek(long pos) {
			if (mPrepared) {
				mPlayer.seekTo((int) pos);
			}
		}

		public long position() {
			return mPrepared ? mPlayer.getCurrentPosition() : -1;
		}
	};
}
