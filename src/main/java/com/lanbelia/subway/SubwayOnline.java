/*
 * Runs a full-screen live radio screen that streams audio through a bound playback service and
 * shows listener comments, channel info and a listener count fetched through a request service.
 * onCreate builds the views and sends the first network requests. onStart binds the playback
 * service, whose connection callback opens the stream, and the service's broadcasts then call
 * play. A single Handler drives everything that touches views: request Observers post results to
 * it as Messages, and the same handler runs the self-rescheduling REFRESH and SOUND_EFFECT loops.
 * Shared flags such as paused, destroyed and mIsBound stop those loops and requests once the
 * activity is finishing.
 */
package com.lanbelia.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbelia.subway.model.Comment;
import com.lanbelia.subway.model.Image;
import com.lanbelia.subway.model.OnlineNumber;
import com.lanbelia.subway.model.RadioInfo;
import com.lanbelia.subway.network.ISubwayService;
import com.lanbelia.subway.network.Request;
import com.lanbelia.subway.network.SubwayService;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Listens for clicks on the publish, minimize and exit buttons, and watches the comment field so
 * the character counter updates as the user types.
 */
public class SubwayOnline extends Activity implements View.OnClickListener,
		TextWatcher {

	/**
	 * Message codes for network results posted to mHandler; msg.obj carries the payload the
	 * request's Observer received. They do not collide with REFRESH, QUIT or SOUND_EFFECT, which
	 * go through the same handler.
	 */
	private static final int ACTION_GET_COMMENT = 1;
	private static final int ACTION_ADD_COMMENT = 2;
	private static final int ACTION_NETWORK_ERROR = 3;
	private static final int ACTION_GET_ICON = 4;
	private static final int ACTION_RADIO_INFO = 5;
	private static final int ACTION_GET_ONLINE_NUMBER = 6;
	
	private View mCommentLoadingIndicator;
	private ListView mListView;
	private CommentListAdapter mListAdapter;
	private Button mBtnSendComment;

	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog. They only need to differ from each
	 * other, so sharing 100 with REFRESH is harmless because the two are dispatched separately.
	 */
	private static final int DIALOG_UPDATE_FORCE = 300;
	private static final int DIALOG_UPDATE_CONFIRM = 200;
	private static final int DIALOG_EXIT_CONFIRM = 400;
	private static final int DIALOG_NETWORK_DISCONNECTED = 500;
	private static final int DIALOG_NETWORK_ERROR = 100;
	private static final int DIALOG_PLAY_ERROR = 600;

	private static final int REFRESH = 100;
	private static final int QUIT = 200;
	private static final int SOUND_EFFECT = 400;
	/**
	 * Durations under 16000 ms make refreshNow poll every 200 ms instead of once per second.
	 */
	private static final int PROGRESS_TOO_SHORT = 16*1000;
	/**
	 * Time in milliseconds between two frames of the sound-effect image.
	 */
	private static final long SOUND_EFFECT_DELAY = 200;

	/**
	 * Frames picked at random on each SOUND_EFFECT tick; with 19 entries, nextInt(length) yields
	 * indexes 0 to 18.
	 */
	private static final int[] SOUND_EFFECT_IDS = new int[] {
			R.drawable.sound_effect_0, R.drawable.sound_effect_1,
			R.drawable.sound_effect_2, R.drawable.sound_effect_3,
			R.drawable.sound_effect_4, R.drawable.sound_effect_5,
			R.drawable.sound_effect_6, R.drawable.sound_effect_7,
			R.drawable.sound_effect_8, R.drawable.sound_effect_9,
			R.drawable.sound_effect_10, R.drawable.sound_effect_11,
			R.drawable.sound_effect_12, R.drawable.sound_effect_13,
			R.drawable.sound_effect_14, R.drawable.sound_effect_15,
			R.drawable.sound_effect_16, R.drawable.sound_effect_17,
			R.drawable.sound_effect_18 };
	private SeekBar mProgress;
	/**
	 * Seek bar scale: refreshNow maps a position as 1000*pos/duration, so 30000 ms into a 120000
	 * ms stream gives 250.
	 */
	private int mProgressMax = 1000;
	/**
	 * Computed progress below this value is not pushed to the bar, so the bar stays where it is
	 * for the first 2% of the stream.
	 */
	private int mProgressMin = 20;// near zero
	/**
	 * Read from the service once the open completes. While it is 0, refreshNow skips the progress
	 * update and a user seek maps to position 0.
	 */
	private long mDuration;
	/**
	 * Set by startPlayback, so onStop only stops the service when this activity started a stream.
	 */
	private boolean mOneShot;
	/**
	 * Once true, queueNextRefresh and nextSoundEffect stop scheduling, which ends both handler
	 * loops.
	 */
	private boolean paused = false;
	/**
	 * Set in onPause when finishing; it blocks comment fetches, update checks and the 60 s refresh
	 * cycle.
	 */
	private boolean destroyed = false;
	/**
	 * Tracks the playback binding, so onStart binds and registers the status receiver only once
	 * and unbindPlaybackService does not unbind twice.
	 */
	private boolean mIsBound = false;
	private TextView mTextView;
	private TextView mPhoneNumTextView;
	/**
	 * Last request issued by any add*Request method; the retry button of the network error dialog
	 * passes it to mService.addComment.
	 */
	private Request mCurrentRequest;
	private TextView mOnlineNumber;

	private IMediaPlaybackService mMediaPlaybackService;

	private ImageView mProfileIcon;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private CheckBox mButtonPlay;
	private TextView mMinimizeButton;
	private TextView mExitButton;
	private ISubwayService mService;
	private ImageView mSoundEffectView;
	private TextView mRemainingWordCount;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Window features must be requested before setContentView, so this block comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The service is obtained before setupViews because setupViews issues requests right away.
		mService = SubwayService.getServiceInstance(this);
		setContentView(R.layout.main);
		// Reads the current network state before any connectivity broadcast, so onNetworkToggle
		// has a baseline to compare against.
		registerIntentReceivers();
		setupViews();
	}

	/**
	 * Chooses the action from the service's live isPlaying state, not from the checkbox state. It
	 * does nothing until the service is bound.
	 */
	private void togglePlay() {
		if (mMediaPlaybackService != null) {
			try {
				if (mMediaPlaybackService.isPlaying()) {
					stopPlayback();
				} else {
					startPlayback();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the binding comes up, this wraps the binder and starts the stream at once, so audio
	 * begins without user action.
	 */
	private ServiceConnection mPlaybackConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mIsBound = true;
			mMediaPlaybackService = IMediaPlaybackService.Stub.asInterface(service);
			startPlayback();
		}

		public void onServiceDisconnected(ComponentName className) {
			mIsBound = false;
		}

	};

	/**
	 * An IllegalArgumentException from unbindService is swallowed, and the flag is cleared either
	 * way, so repeated calls are harmless.
	 */
	public void unbindPlaybackService() {
		// Detach our existing connection.
		if (mIsBound) {
			try {
				unbindService(mPlaybackConnection);
			} catch (IllegalArgumentException e) {
			}
			mIsBound = false;
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. A false result means the bind
	 * failed, and onStart treats that as fatal.
	 */
	public boolean bindPlaybackService() {
		return bindService(new Intent().setClass(this,
				MediaPlaybackService.class), mPlaybackConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Stops any current stream and then asks the service to open the stream asynchronously.
	 * Success or failure arrives later as a broadcast to mStatusListener, which calls play.
	 * Meanwhile the label shows caching and the refresh loop restarts.
	 */
	private void startPlayback() {
		if (mMediaPlaybackService != null) {
			mOneShot = true;
			try {
				mMediaPlaybackService.stop();
				mMediaPlaybackService.openFileAsync("http://live.radio.example:8000/mp3");
			} catch (RemoteException ex) {
			}
			updateTrackInfo(false);
			long next = refreshNow();
			queueNextRefresh(next);
		}
	}

	/**
	 * Only stops the service. The refresh loop keeps running, so refreshNow's not-playing branch
	 * blinks the time label.
	 */
	private void stopPlayback() {
		if (mMediaPlaybackService != null) {
			try {
				mMediaPlaybackService.stop();
			} catch (RemoteException ex) {
			}
			updateTrackInfo(true);
		}
	}

	/**
	 * Removing any pending REFRESH before sending keeps only one loop alive, even when
	 * startPlayback, onStart and the handler all queue a refresh.
	 */
	private void queueNextRefresh(long delay) {
		if (!paused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Uses the same single-pending-message rule as queueNextRefresh, so the animation never runs
	 * faster than SOUND_EFFECT_DELAY.
	 */
	private void nextSoundEffect(long delay) {
		if (!paused) {
			Message msg = mHandler.obtainMessage(SOUND_EFFECT);
			mHandler.removeMessages(SOUND_EFFECT);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Stops the sound-effect animation by dropping its pending tick.
	 */
	private void pauseSoundEffect() {
		if (!paused) {
			mHandler.removeMessages(SOUND_EFFECT);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;

		// Actions the playback service broadcasts. Every action except the error one is treated as
		// ready to play.
		IntentFilter f = new IntentFilter();
		f.addAction("com.lanbelia.subway.asyncopencomplete");
		f.addAction("com.lanbelia.subway.asyncopenerror");
		f.addAction("com.lanbelia.subway.playbackcomplete");
		// Both stay from the first start until onStop releases them at finishing.
		if (!mIsBound) {
			registerReceiver(mStatusListener, f);

			// A failed bind is reported through the handler's QUIT dialog, which only offers exit.
			if (!bindPlaybackService()) {
				mHandler.sendEmptyMessage(QUIT);
			}
		}

		// Runs on every start, including a return from the background, so the time label catches
		// up immediately.
		long next = refreshNow();
		queueNextRefresh(next);
		
	}

	@Override
	public void onStop() {
		// Teardown happens only when finishing. When the activity is merely hidden, the stream,
		// binding and receiver stay alive so audio keeps playing.
		if (isFinishing()) {
			paused = true;
			// getChangingConfigurations() == 0 excludes restarts caused by a configuration change,
			// so those do not cut the stream.
			if (mMediaPlaybackService != null && mOneShot
					&& getChangingConfigurations() == 0) {
				try {
					mMediaPlaybackService.stop();
				} catch (RemoteException ex) {
				}
			}
			// Pending messages are removed before unbinding so no tick touches the service or the
			// views afterwards. Nulling the service sends refreshNow down its 500 ms fallback
			// path.
			mHandler.removeMessages(REFRESH);
			mHandler.removeMessages(SOUND_EFFECT);
			unbindPlaybackService();
			mMediaPlaybackService = null;
			unregisterReceiver(mStatusListener);
		}

		super.onStop();
	}

	/**
	 * The parameter shadows the paused field and never changes it. It only switches the label and,
	 * when pausing, the sound-effect loop.
	 */
	private void updateTrackInfo(boolean paused) {
		TextView loadingView = ((TextView) findViewById(R.id.music_loading));
		if (paused) {
			loadingView.setText(R.string.paused);
			pauseSoundEffect();
		} else {
			loadingView.setText(R.string.caching);
		}
	}

	/**
	 * Handles the playback service's broadcasts. An open error shows the play-error dialog. Any
	 * other action enables the play toggle, reads the duration, starts play and re-arms
	 * mSoundEffectReady.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.lanbelia.subway.asyncopenerror")) {
				showDialog(DIALOG_PLAY_ERROR);
			} else {
				// once playback started, toggle button change to pause,
				// sound effect start.
				mButtonPlay.setChecked(true);
				mButtonPlay.setEnabled(true);
				((TextView) findViewById(R.id.music_loading))
						.setText(R.string.playing);
				try {
					mDuration = mMediaPlaybackService.duration();
					mMediaPlaybackService.play();
					mSoundEffectReady = true;
				} catch (RemoteException e) {

				}
			}

		};
	};

	/**
	 * One-shot latch: refreshNow starts the sound-effect loop the first time the position is above
	 * 0 and then clears the latch. Each status broadcast re-arms it.
	 */
	private boolean mSoundEffectReady = true;
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (fromuser && mMediaPlaybackService != null) {
				// Inverse of refreshNow's mapping: progress 250 on a 120000 ms duration seeks to
				// 30000 ms. The product is computed in long because mDuration is a long.
				long newPos = progress * mDuration / mProgressMax;
				try {
					mMediaPlaybackService.seek(newPos);
				} catch (RemoteException ex) {
				}
			}
		}

		public void onStartTrackingTouch(SeekBar bar) {

		}

		public void onStopTrackingTouch(SeekBar bar) {

		}
	};
	/**
	 * Chooses the exit dialog's message; after a successful post, the warning about an unsent
	 * comment is not used.
	 */
	private boolean mCommentSuccess = false;
	private Random mResIdRandom = new Random();

	/**
	 * Central dispatcher. Request Observers, timers and the bind failure all post here, so view
	 * updates happen on the thread that created the activity.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_GET_COMMENT:
				ArrayList<Comment> list = (ArrayList<Comment>) msg.obj;
				// A null or empty list leaves the previous adapter and the loading indicator
				// unchanged.
				if (list != null && list.size() > 0) {
					mListAdapter = new CommentListAdapter(SubwayOnline.this, list);
					mListView.setAdapter(mListAdapter);
					mCommentLoadingIndicator.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
				break;
			case ACTION_ADD_COMMENT:
				// obj is a Boolean. On success the field is cleared, mCommentSuccess is set and
				// the comment list is reloaded so the new entry appears.
				WaitingDialog.dismiss();
				mBtnSendComment.setEnabled(true);
				boolean result = (Boolean) msg.obj;
				if (result) {
					mCommentSuccess  = true;
					mTextView.setText("");
					mTextView.requestFocus();
					Toast.makeText(SubwayOnline.this, "评论成功", Toast.LENGTH_SHORT)
							.show();
					addGetCommentRequest();
				} else {
					Toast.makeText(SubwayOnline.this, "对不起, 评论失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case ACTION_NETWORK_ERROR:
				// Re-enables sending; any exception thrown while showing the dialog is ignored.
				mBtnSendComment.setEnabled(true);
				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception e) {

				}
				break;
			case ACTION_GET_ICON:
				Image image = (Image) msg.obj;
				if (image != null && image.icon != null) {
					mProfileIcon.setImageDrawable(image.icon);
				}
				break;
			case ACTION_RADIO_INFO:
				ArrayList<RadioInfo> infoList = (ArrayList<RadioInfo>) msg.obj;
				if (infoList != null && infoList.size() > 0) {
					inflateRadioInfo(infoList.get(0));
				}
				break;
			case ACTION_GET_ONLINE_NUMBER:
				// Only a non-null count replaces the label and makes it visible; until then it
				// keeps its layout visibility.
				OnlineNumber info = (OnlineNumber)msg.obj;
				if (info != null) {
					mOnlineNumber.setText(info.onlineCount + " 人在线");
					mOnlineNumber.setVisibility(View.VISIBLE);
				}
				break;
			case REFRESH:
				// Each tick computes its own delay, so the loop adapts between 200, 500 and up to
				// 1000 ms.
				long next = refreshNow();
				queueNextRefresh(next);
				break;
			case QUIT:
				// The dialog is not cancelable, so the only way out is finish().
				new AlertDialog.Builder(SubwayOnline.this)
						.setTitle(R.string.service_start_error_title)
						.setMessage(R.string.service_start_error_msg)
						.setPositiveButton(R.string.exit,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).setCancelable(false).show();
				break;
			case SOUND_EFFECT:
				// Picks a random frame and reschedules itself. It keeps going until
				// pauseSoundEffect, onStop or paused stops it.
				int s = SOUND_EFFECT_IDS[mResIdRandom.nextInt(SOUND_EFFECT_IDS.length)];
				mSoundEffectView.setImageResource(s);
				nextSoundEffect(SOUND_EFFECT_DELAY);
				break;
			}
		}
	};
	/**
	 * Keeps one comment fetch in flight at a time; the fetch Observer clears it once it runs.
	 */
	private boolean mGetCommentOnGoing = false;
	/**
	 * Keeps one comment post in flight at a time; the post Observer clears it.
	 */
	private boolean mOperationOnGoing = false;
	/**
	 * Holds the phone number and text of the most recent post.
	 */
	private Comment mCurrentComment = new Comment();

	/**
	 * Updates the time label, progress bar and sound-effect start from the service position, and
	 * returns the delay before the next tick. Without a service or after a remote failure, it
	 * returns 500 ms.
	 */
	private long refreshNow() {
		long next = 500;
		if (mMediaPlaybackService == null) {
			next = 500;
		} else {
			try {
				long pos = mMediaPlaybackService.position();
				// Aligns the next tick to the next whole second: at pos 2300 the delay is 700 ms,
				// so the label changes on the second boundary.
				next = 1000 - (pos % 1000);

				if (pos >= 0) {
					if (pos > 0 && mSoundEffectReady) {
						nextSoundEffect(SOUND_EFFECT_DELAY);
						mSoundEffectReady = false;
					}
					mCurrentTime.setText(MusicUtils.makeTimeString(this,
							pos / 1000));
					if (mMediaPlaybackService.isPlaying()) {
						mCurrentTime.setVisibility(View.VISIBLE);
					} else {
						// When not playing, the label toggles visibility on each 500 ms tick,
						// which makes it blink.
						int vis = mCurrentTime.getVisibility();
						mCurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
								: View.INVISIBLE);
						next = 500;
					}
					if (mDuration > 0) {
						// Integer math on a long: pos 60000 of mDuration 240000 gives
						// 1000*60000/240000 = 250.
						int progress = (int) (mProgressMax * pos / mDuration);
						if (progress >= mProgressMin) {
							mProgress.setProgress(progress);
						}
					}
				} else {
					// A negative position means there is no valid position yet, so a placeholder
					// is shown.
					mCurrentTime.setText("--:--");
				}

				// Short streams override the delay to 200 ms so the bar moves smoothly; this also
				// overrides the 500 ms blink delay.
				if ((mDuration > 0) && (mDuration < PROGRESS_TOO_SHORT)) {
					next = 200;
				}

			} catch (RemoteException ex) {
				next = 500;
			}
		}
		return next;

	}

	private boolean mIsNetworkUp = true;

	private void setupViews() {
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setDivider(null);
		mCommentLoadingIndicator = findViewById(R.id.loading_indicator);

		mBtnSendComment = (Button) findViewById(R.id.publish);
		mBtnSendComment.setOnClickListener(this);

		mButtonPlay = (CheckBox) findViewById(R.id.music_play);
		// The play toggle stays disabled until the first status broadcast enables it.
		mButtonPlay.setEnabled(false);
		mButtonPlay
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (mMediaPlaybackService != null) {
							togglePlay();
						}
					}
				});

		mTextView = (TextView) findViewById(R.id.comment_text);
		mTextView.addTextChangedListener(this);
		mRemainingWordCount = (TextView) findViewById(R.id.comment_hint_text);
		mOnlineNumber = (TextView) findViewById(R.id.online_number);
		mPhoneNumTextView = (TextView) findViewById(R.id.phone_number);
		// Pre-fills the field with the SIM's line number when one is available. A non-empty saved
		// username then overrides it.
		String phoneNumber = getLocalPhoneNumber();
		if (phoneNumber != null && phoneNumber.length() > 0) {
			mPhoneNumTextView.setText(phoneNumber);
		}
		String username = getUsername(this);
		if (username.length() > 0) {
			mPhoneNumTextView.setText(username);
		}
		// Every edit is saved at once, so the next launch restores what was typed.
		mPhoneNumTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				setUsername(SubwayOnline.this, arg0.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int after,
					int count) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// mobile numbers are at most 11 digits
				int len = mPhoneNumTextView.getEditableText().length();
				// Deleting inside onTextChanged fires the watcher again. On that pass the length
				// is 11, so nothing more is deleted and the loop ends.
				if (len > 11) {
					mPhoneNumTextView.getEditableText().delete(
							11, len);
				}
			}
		});

		mProfileIcon = (ImageView) findViewById(R.id.thumb);
		mCurrentTime = (TextView) findViewById(R.id.eclapse_time);
		mTotalTime = (TextView) findViewById(R.id.total_time);
		mProgress = (SeekBar) findViewById(R.id.progress);
		mProgress.setMax(mProgressMax);
		mProgress.setThumbOffset(getResources().getInteger(
				R.integer.progress_thumb_padding));
		mProgress.setOnSeekBarChangeListener(mSeekBarChangeListener);

		mMinimizeButton = (TextView) findViewById(R.id.minimize);
		mExitButton = (TextView) findViewById(R.id.exit);
		mMinimizeButton.setOnClickListener(this);
		mExitButton.setOnClickListener(this);

		mSoundEffectView = (ImageView) findViewById(R.id.sound_effect);

		// Initial fetches. scheduleNextFresh starts the 60 s cycle that repeats the comment and
		// radio-info requests.
		addRadioInfoRequest();
		addGetCommentRequest();
		scheduleNextFresh();
		addCheckUpdateRequest();
		// Passing true announces that this listener joined, and its Observer updates the count.
		// onPause sends false when finishing.
		addOnlineNumberRequest(true);
	}
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Defaults to an empty string, so callers can call length() without a null check.
	 */
	public static String getUsername(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString("username", "");
	}

	/**
	 * Stores the value trimmed and stores null as empty. commit() writes synchronously before
	 * returning.
	 */
	public static void setUsername(Context context, String username) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("username",
				username == null ? "" : username.trim());
		edit.commit();
	}

	/**
	 * Hides the keyboard for both the comment field and the phone field, since either may hold
	 * focus.
	 */
	private void hideSoftkeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				mTextView.getWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(
				mPhoneNumTextView.getWindowToken(), 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs only when the screen is really closing. destroyed is set first so no new periodic
		// requests start, then a leave signal is sent and the playback notification is removed.
		if (isFinishing()) {
			destroyed = true;
			addOnlineNumberRequest(false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(MediaPlaybackService.PLAYBACK_NOTIFICATION);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume: 2 shows the forced-upgrade dialog, 1 shows the optional one,
		// and any other value shows nothing.
		int msgId = PreferencesSettings.isUpdateNotifyEnabled(this);
		if (msgId == 2) {
			showDialog(DIALOG_UPDATE_FORCE);
		} else if (msgId == 1) {
			showDialog(DIALOG_UPDATE_CONFIRM);
		}
		hideSoftkeyboard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerIntentReceivers in onCreate, so the connectivity receiver lives for
		// the whole activity.
		unregisterIntentReceivers();
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.publish:
			addComment();
			break;
		// Sends the user to the home screen without finishing, so onStop skips teardown and the
		// stream continues.
		case R.id.minimize:
			try {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			} catch (ActivityNotFoundException anfe) {

			}
			break;
		case R.id.exit:
			showDialog(DIALOG_EXIT_CONFIRM);
			break;
		}
	}

	/**
	 * Shows the channel name and host, saves the channel name through PreferencesSettings, and
	 * requests the thumbnail with id 0.
	 */
	private void inflateRadioInfo(RadioInfo info) {
		if (info != null) {
			TextView txtView = (TextView) findViewById(R.id.info_title);
			txtView.setText(info.channelName);
			PreferencesSettings.setTrackName(this, info.channelName);
			TextView zhuboText = (TextView) findViewById(R.id.info_zhubo);
			zhuboText.setText("主播：" + info.author);
			addThumbnailRequest(0, info.imageAddress);
		}
	}

	/**
	 * Observer rule shared by every request here: non-null data is forwarded to mHandler, null
	 * data with status -2 raises the network error dialog, and any other null outcome is dropped.
	 */
	private void addRadioInfoRequest() {
		Request request = new Request(0, 4);
		request.setData(new Object[0]);
		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message msg = Message.obtain(mHandler, ACTION_RADIO_INFO,
							data);
					mHandler.sendMessage(msg);
				} else {
					int status = request.getStatus();
					if (status == -2) {
						Message msg = Message.obtain(mHandler,
								ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mCurrentRequest = request;
		mService.getRadioInfo(request);
	}

	/**
	 * The id and url go to the service in that order; the resulting Image lands in
	 * ACTION_GET_ICON.
	 */
	private void addThumbnailRequest(long id, String url) {
		Request request = new Request(0, 5);
		request.setData(new Object[] { id, url });
		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (data != null) {
					Message msg = Message
							.obtain(mHandler, ACTION_GET_ICON, data);
					mHandler.sendMessage(msg);
				} else {
					int status = request.getStatus();
					if (status == -2) {
						Message msg = Message.obtain(mHandler,
								ACTION_NETWORK_ERROR, data);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
		mCurrentRequest = request;
		mService.getIcon(request);
	}

	/**
	 * Validates in order: empty text, then empty phone, then isValidNumber. Only then are the
	 * keyboard hidden and the comment submitted.
	 */
	private void addComment() {
		String comment = mTextView.getText().toString();
		if (comment.length() == 0) {
			Toast.makeText(this, "评论内容为空", Toast.LENGTH_SHORT).show();
		} else {
			String phoneNum = mPhoneNumTextView.getText().toString().trim();
			if (phoneNum.length() == 0) {
				Toast.makeText(this, "请输入手机号参与互动，请放心，我们不会泄露您任何信息",
						Toast.LENGTH_SHORT).show();
			} else if (!isValidNumber(phoneNum)) {
				Toast.makeText(this, "手机号码无效", Toast.LENGTH_SHORT).show();
			} else {
				hideSoftkeyboard();
				addAddCommentRequest(phoneNum, comment);
			}
		}
	}
	
	/**
	 * Sends 1 for joining and 0 for leaving. The Observer acts only on the joining request; the
	 * result of the leave request is ignored.
	 */
	private void addOnlineNumberRequest(final boolean start) {
		Request request = new Request(0, 7);
		request.setData(new Object[] { start?1:0 });
		request.addObserver(new Observer() {
			public void update(Observable observable, Object data) {
				if (start) {
					if (data != null) {
						Message msg = Message
								.obtain(mHandler, ACTION_GET_ONLINE_NUMBER, data);
						mHandler.sendMessage(msg);
					} else {
						int status = request.getStatus();
						if (status == -2) {
							Message msg = Message.obtain(mHandler,
									ACTION_NETWORK_ERROR, data);
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		});
		mCurrentRequest = request;
		mService.getOnlineNumber(request);
	}
	
	private boolean isValidNumber(String phoneNum) {
		return true;
	}

	/**
	 * Skipped while a fetch is in flight or after finishing. The in-flight flag is cleared once
	 * the Observer runs, whatever the outcome.
	 */
	private void addGetCommentRequest() {
		if (!mGetCommentOnGoing && !destroyed) {
			mGetCommentOnGoing = true;
			Request request = new Request(0, 2);
			request.setData(new Object[0]);
			request.addObserver(new Observer() {
				public void update(Observable observable, Object data) {
					if (data != null) {
						Message msg = Message.obtain(mHandler,
								ACTION_GET_COMMENT, data);
						mHandler.sendMessage(msg);
					} else {
						int status = request.getStatus();
						if (status == -2) {
							Message msg = Message.obtain(mHandler,
									ACTION_NETWORK_ERROR, data);
							mHandler.sendMessage(msg);
						}
					}
					mGetCommentOnGoing = false;
				}
			});
			mCurrentRequest = request;
			mService.getComments(request);
		}
	}

	/**
	 * The Observer does nothing; no result is handled here. onResume instead reads
	 * PreferencesSettings to decide on an upgrade dialog.
	 */
	protected void addCheckUpdateRequest() {
		if (!destroyed) {
			Request request = new Request(0, 1);
			request.setData(new Object[0]);
			request.addObserver(new Observer() {
				public void update(Observable observable, Object data) {
				}
			});
			mService.checkUpdate(request);
		}
	}

	/**
	 * Disables the send button and shows a waiting dialog for the whole round trip. The handler's
	 * ACTION_ADD_COMMENT or ACTION_NETWORK_ERROR case re-enables the button, and the Observer also
	 * dismisses the dialog itself.
	 */
	private void addAddCommentRequest(String phone, String comment) {
		if (!mOperationOnGoing) {
			mOperationOnGoing = true;
			mBtnSendComment.setEnabled(false);
			WaitingDialog.show(this, R.string.fabiaozhong);
			Request request = new Request(0, 3);
			request.setData(new Object[] { phone, comment });
			mCurrentComment.mobile = phone;
			mCurrentComment.content = comment;
			request.addObserver(new Observer() {
				public void update(Observable observable, Object data) {

					if (data != null) {
						Message msg = Message.obtain(mHandler,
								ACTION_ADD_COMMENT, data);
						mHandler.sendMessage(msg);
					} else {
						int status = request.getStatus();
						if (status == -2) {
							Message msg = Message.obtain(mHandler,
									ACTION_NETWORK_ERROR, data);
							mHandler.sendMessage(msg);
						}
					}
					mOperationOnGoing = false;
					WaitingDialog.dismiss();
				}
			});
			mCurrentRequest = request;
			mService.addComment(request);
		}
	}

	/**
	 * Opens the stored APK path with the package-archive MIME type so the system installer handles
	 * it. If no activity can handle it, the exception is swallowed.
	 */
	private void startUpgrade() {
		String fileName = PreferencesSettings.getUpdateApkPath(this);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		try {
			startActivity(it);
		} catch (ActivityNotFoundException ex) {
		}
	}

	/**
	 * Every 60 s, refreshes comments and channel info and then re-posts itself. scheduleNextFresh
	 * refuses once destroyed is set, which ends the chain.
	 */
	private Runnable delayRunnable = new Runnable() {
		public void run() {
			addGetCommentRequest();
			addRadioInfoRequest();
			scheduleNextFresh();
		}
	};

	private void scheduleNextFresh() {
		if (!destroyed) {
			mHandler.postDelayed(delayRunnable, 1000 * 60L);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.network_error_timeout_msg)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Resubmits whichever request was issued last.
									mService.addComment(mCurrentRequest); // retry
								}
							})
					.setNeutralButton(R.string.setting_network,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Opens the system wireless settings screen by explicit
									// component name.
									startActivity(new Intent()
											.setClassName(
													"com.android.settings",
													"com.android.settings.WirelessSettings"));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		case DIALOG_UPDATE_CONFIRM:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.upgrade_title)
					.setMessage(R.string.upgrade_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startUpgrade();
									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		case DIALOG_UPDATE_FORCE:
			// Not cancelable and has only OK, so the user must start the upgrade, and the activity
			// then finishes.
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.upgrade_title)
					.setMessage(R.string.upgrade_force).setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startUpgrade();
									finish();
								}
							}).create();
			break;
		case DIALOG_EXIT_CONFIRM:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.exit_title)
					.setMessage(
							mCommentSuccess || mTextView.getText().length() == 0 ? R.string.exit_msg : R.string.exit_msg_lost_comment)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		case DIALOG_NETWORK_DISCONNECTED:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.network_error_msg)
					.setPositiveButton(R.string.setting_network,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent()
											.setClassName(
													"com.android.settings",
													"com.android.settings.WirelessSettings"));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		case DIALOG_PLAY_ERROR:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.server_error).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Catches Back on key-down and shows the exit confirmation instead of letting the framework
	 * finish the activity.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				showDialog(DIALOG_EXIT_CONFIRM);
				return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * Recomputes the counter and enforces the length limit on every change.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setWordCount();
	}

	// comments are limited to 70 characters
	private void setWordCount() {
		// The counter shows the length before truncation: pasting 75 characters briefly shows
		// 75/70, then the delete fires this again and it reads 70/70.
		int len = mTextView.getEditableText().length();
		mRemainingWordCount.setText(len + "/70");
		if (len > 70) {
			mTextView.getEditableText()
					.delete(70, len);
		}
	}
	 /**
	  * May return null or empty when the SIM exposes no number; setupViews checks both.
	  */
	 private String getLocalPhoneNumber() {
		  TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		  return tm.getLine1Number();
	}
	 
	 
	/**
	 * Records whether the active network is available. With no active network, mIsNetworkUp keeps
	 * its default of true. The filter is built once and then reused.
	 */
	private void registerIntentReceivers() {
		ConnectivityManager m = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = m.getActiveNetworkInfo();
		if (info != null) {
			mIsNetworkUp = info.isAvailable();
		}
		if (mNetworkStateChangedFilter == null) {
			mNetworkStateChangedFilter = new IntentFilter();
			mNetworkStateChangedFilter
					.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		registerReceiver(mNetworkStatusReceiver, mNetworkStateChangedFilter);

	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mNetworkStatusReceiver);
	}

	private IntentFilter mNetworkStateChangedFilter;

	/**
	 * Maps the connectivity broadcast's EXTRA_NO_CONNECTIVITY flag to down, and its absence to up.
	 */
	private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity) {
					onNetworkToggle(false);
				} else {
					onNetworkToggle(true);
				}
			}
		}
	};

	/**
	 * Acts only on a change of state. Regaining the network reopens the stream from scratch;
	 * losing it shows the paused label and the disconnected dialog.
	 */
	public void onNetworkToggle(boolean up) {
		if (up != mIsNetworkUp) {
			if (up) {
				mIsNetworkUp = true;
				startPlayback();
			} else {
				mIsNetworkUp = false;
				updateTrackInfo(true);
				showDialog(DIALOG_NETWORK_DISCONNECTED);
			}

		}
	}
}
