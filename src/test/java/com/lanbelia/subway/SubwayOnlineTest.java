/*
 * End-to-end Robolectric tests of the main activity, run against a stub server started once per
 * class. Each test launches through AppHost, so singletons and the device id are fresh. It then
 * drives views, dialogs and broadcasts and checks both the screen and what reached the server,
 * either in the stub's log or by querying it with AppHost.call. Work answered on other threads is
 * waited for with await, and timers are advanced with idleFor. Tests that stop or swap the server
 * bring the default one back in a finally block, so later tests still find it.
 */
package com.lanbelia.subway;

import static com.lanbelia.subway.AppHost.await;
import static com.lanbelia.subway.AppHost.stubLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanbelia.subway.model.APKVersionInfo;
import com.lanbelia.subway.network.SubwayServiceAgent;
import com.lanbelia.subway.utils.ParserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of SubwayOnline, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubwayOnlineTest {

	@BeforeClass
	public static void server() throws Exception {
		AppHost.startStub();
	}

	private static String text(SubwayOnline activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(SubwayOnline activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Reads the message of the most recently shown AlertDialog; earlier dialogs are not inspected.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Idles the looper after the click, so the dialog's handler and anything it posts have run
	 * before the test checks.
	 */
	private static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHost.idle();
	}

	/** What Android does once the activity finishes. */
	private static void finished(ActivityController<SubwayOnline> controller) {
		// Robolectric does not drive the lifecycle on finish, so after confirming finish was
		// called the test moves the controller through pause, stop and destroy itself.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		AppHost.idle();
	}

	/**
	 * True only once the content is in the adapter and the list is visible with the loading
	 * indicator gone; the loop allows for a list that has no adapter yet.
	 */
	private static boolean listShows(SubwayOnline activity, String content) {
		ListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (content.equals(((com.lanbelia.subway.model.Comment) list.getAdapter().getItem(i)).content)) {
				return list.getVisibility() == View.VISIBLE
						&& activity.findViewById(R.id.loading_indicator).getVisibility() == View.GONE;
			}
		}
		return false;
	}

	/**
	 * Playback counts only when the service reports it and the toggle is checked and enabled and
	 * the label shows the playing text.
	 */
	private static boolean playing(SubwayOnline activity) throws Exception {
		CheckBox toggle = activity.findViewById(R.id.music_play);
		return AppHost.player.isPlaying() && toggle.isChecked() && toggle.isEnabled()
				&& activity.getString(R.string.playing).equals(text(activity, R.id.music_loading));
	}

	@Test
	public void startOpensMainScreenAndSendsFirstRequests() throws Exception {
		// Only log text written after this offset is searched, so requests from earlier tests in
		// the shared log can't satisfy the check.
		int before = stubLog().length();
		SubwayOnline activity = AppHost.launch().get();
		for (int id : new int[] { android.R.id.list, R.id.loading_indicator, R.id.publish, R.id.music_play,
				R.id.comment_text, R.id.phone_number, R.id.comment_hint_text, R.id.online_number,
				R.id.eclapse_time, R.id.total_time, R.id.music_loading, R.id.info_title, R.id.info_zhubo,
				R.id.minimize, R.id.exit, R.id.thumb, R.id.sound_effect, R.id.progress }) {
			assertNotNull(activity.findViewById(id));
		}
		await("the first requests", () -> {
			String log = stubLog().substring(before);
			// The markers are the channel query, the comment list, the version file and a report
			// with flag=1, as against the flag=0 sent on leaving.
			return log.contains("channel.do?doType=R") && log.contains("request.do")
					&& log.contains("ver/VersionInfo.xml") && log.contains("flag=1");
		});
		await("playback", () -> playing(activity));
		System.out.println("SubwayOnline: " + text(activity, R.id.info_title) + " | " + text(activity, R.id.info_zhubo)
				+ " | " + text(activity, R.id.online_number) + " | " + text(activity, R.id.music_loading));
	}

	@Test
	public void channelInfoShowsNameAuthorAndImage() throws Exception {
		SubwayOnline activity = AppHost.launch().get();
		// The wait also needs the thumbnail drawable, so it fails if the author text arrives but
		// the image never loads.
		await("the channel info", () -> "主播：阿青".equals(text(activity, R.id.info_zhubo))
				&& ((ImageView) activity.findViewById(R.id.thumb)).getDrawable() != null);
		assertEquals("晨间音乐站", text(activity, R.id.info_title));
		// The channel name is also stored as the track name, which MediaPlaybackService uses as
		// its notification title.
		assertEquals("晨间音乐站", PreferencesSettings.getTrackName(activity));
	}

	@Test
	public void commentWallFillsAndRefreshesEveryMinute() throws Exception {
		// Posting as another client before launch puts a known comment on the server's wall.
		AppHost.call("save.do?platform=iphone&mobile=13900000001&content=first%20wall");
		SubwayOnline activity = AppHost.launch().get();
		await("the comment list", () -> listShows(activity, "first wall"));
		AppHost.call("save.do?platform=iphone&mobile=13900000002&content=second%20wall");
		// Advancing the main looper's clock by a minute fires the periodic refresh without real
		// waiting; await then lets the network answer come back.
		AppHost.idleFor(60 * 1000);
		await("the list fetched again", () -> listShows(activity, "second wall"));
		AppHost.call("save.do?platform=iphone&mobile=13900000003&content=third%20wall");
		AppHost.idleFor(60 * 1000);
		await("the list fetched a third time", () -> listShows(activity, "third wall"));
	}

	@Test
	public void postCommentSendsClearsAndReloads() throws Exception {
		SubwayOnline activity = AppHost.launch().get();
		// A number with a plus sign and a space is accepted, and the request.do check at the end
		// shows the server stored it as typed.
		type(activity, R.id.phone_number, "+86 1380013");
		type(activity, R.id.comment_text, "歌很好听");
		activity.findViewById(R.id.publish).performClick();
		// The button is disabled at once, before any answer, and is enabled again after success.
		assertFalse(activity.findViewById(R.id.publish).isEnabled());
		await("the comment posted", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast())
				&& listShows(activity, "歌很好听"));
		assertEquals("", text(activity, R.id.comment_text));
		assertTrue(activity.findViewById(R.id.publish).isEnabled());
		assertTrue(AppHost.call("request.do").contains("\"mobile\":\"+86 1380013\""));
	}

	@Test
	public void postCommentEmptyOrRefused() throws Exception {
		SubwayOnline activity = AppHost.launch().get();
		int before = stubLog().length();
		type(activity, R.id.phone_number, "13800138000");
		// With a valid phone but no comment, the empty-content toast appears; with text but a
		// blank phone, the phone prompt appears; the log check after them confirms neither sent
		// save.do.
		activity.findViewById(R.id.publish).performClick();
		assertEquals("评论内容为空", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.phone_number, " ");
		type(activity, R.id.comment_text, "hello");
		activity.findViewById(R.id.publish).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入手机号"));
		assertFalse(stubLog().substring(before).contains("save.do"));
		// The server refuses a comment of blanks.
		type(activity, R.id.phone_number, "13800138000");
		type(activity, R.id.comment_text, "   ");
		activity.findViewById(R.id.publish).performClick();
		await("the refusal", () -> "对不起, 评论失败".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the text, blanks included, stays in the box, unlike the cleared box after
		// success.
		assertEquals("   ", text(activity, R.id.comment_text));
	}

	@Test
	public void typingLimitsCountCutAndKeepPhone() throws Exception {
		SubwayOnline activity = AppHost.launch().get();
		type(activity, R.id.comment_text, "12345");
		assertEquals("5/70", text(activity, R.id.comment_hint_text));
		// 75 characters are cut to 70, and the counter stops at 70/70.
		type(activity, R.id.comment_text, "x".repeat(75));
		assertEquals(70, text(activity, R.id.comment_text).length());
		assertEquals("70/70", text(activity, R.id.comment_hint_text));
		// A 13-digit number is cut to its first 11 digits.
		type(activity, R.id.phone_number, "1380013800099");
		assertEquals("13800138000", text(activity, R.id.phone_number));
		// A relaunch in the same process shows the number again, so it outlives the activity
		// instance.
		SubwayOnline next = AppHost.relaunch().get();
		assertEquals("13800138000", text(next, R.id.phone_number));
	}

	@Test
	public void onlineCountShownAndDropsOnLeaving() throws Exception {
		ActivityController<SubwayOnline> controller = AppHost.launch();
		SubwayOnline activity = controller.get();
		await("the online count", () -> text(activity, R.id.online_number).matches("\\d+ 人在线")
				&& activity.findViewById(R.id.online_number).getVisibility() == View.VISIBLE);
		// Read before leaving, so the server's count afterwards can be compared with it minus one.
		int online = Integer.parseInt(text(activity, R.id.online_number).split(" ")[0]);
		assertTrue(online >= 1);
		activity.findViewById(R.id.exit).performClick();
		assertEquals(activity.getString(R.string.exit_msg), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		finished(controller);
		// Matching this launch's deviceId means the report came from this test and not from an
		// earlier launch.
		await("the offline report", () -> stubLog().contains("deviceId=" + AppHost.deviceId + "&platform=android&flag=0"));
		// This statistic query from another client returns the server's count, which is expected
		// to be one below the count shown while running.
		assertTrue(AppHost.call("statistic.do?doType=S&flag=0&deviceId=none&platform=android")
				.contains("\"onlineCount\":" + (online - 1) + ","));
	}

	@Test
	public void radioPlaysTogglesAndShowsProgress() throws Exception {
		SubwayOnline activity = AppHost.launch().get();
		await("playback", () -> playing(activity));
		assertNotNull(shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getNotification(MediaPlaybackService.PLAYBACK_NOTIFICATION));
		CheckBox toggle = activity.findViewById(R.id.music_play);
		toggle.performClick();
		AppHost.idle();
		assertFalse(AppHost.player.isPlaying());
		assertEquals(activity.getString(R.string.paused), text(activity, R.id.music_loading));
		toggle.performClick();
		await("playback again", () -> playing(activity));
		AppHost.idleFor(15 * 1000);
		// The refreshes move the seek bar without seeking the stream back.
		assertEquals(15000, AppHost.player.position());
		// The elapsed text may read 0:14 or 0:15, depending on where the last refresh fell within
		// the 15 seconds.
		assertTrue(text(activity, R.id.eclapse_time).matches("0:1[45]"));
		assertTrue(((SeekBar) activity.findViewById(R.id.progress)).getProgress() >= 20);
		assertNotNull(((ImageView) activity.findViewById(R.id.sound_effect)).getDrawable());
	}

	@Test
	public void radioOpenErrorShowsPlayErrorDialog() throws Exception {
		// freshProcess and relaunch are called separately instead of launch, so the failure can be
		// registered between them.
		AppHost.freshProcess();
		// Makes the player's setDataSource throw for the stream, so openFileAsync reaches its
		// catch and broadcasts asyncopenerror.
		ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.STREAM), new IOException("unreachable"));
		SubwayOnline activity = AppHost.relaunch().get();
		assertEquals(activity.getString(R.string.server_error), dialogMessage());
		assertFalse(AppHost.player.isPlaying());
	}

	@Test
	public void unbindableServiceShowsErrorAndQuits() throws Exception {
		AppHost.freshProcess();
		// Marking the service unbindable makes the activity's bindService fail, so it shows the
		// service-start error instead of playing.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
		SubwayOnline activity = AppHost.relaunch().get();
		assertEquals(activity.getString(R.string.service_start_error_msg), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateDownloadedThenOfferedOnNextResume() throws Exception {
		ActivityController<SubwayOnline> controller = AppHost.launch();
		SubwayOnline activity = controller.get();
		// The wait ends once the download has stored version code 2 as the local package version.
		await("the update download", () -> PreferencesSettings.getLocalPackageVersionCode(activity) == 2);
		File file = new File(PreferencesSettings.getUpdateApkPath(activity));
		assertTrue(file.length() > 0);
		// The offer appears on resume, not when the download finishes, so the test cycles pause
		// and resume.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.upgrade_msg), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming starts an ACTION_VIEW of the downloaded file with the package-archive MIME
		// type and finishes the activity.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());

		// A server that no longer supports this version forces the update.
		APKVersionInfo info = ParserUtils.parse(new java.io.ByteArrayInputStream(
				"<v><android15><curVersion>3</curVersion><supportVersion>2</supportVersion></android15></v>".getBytes()));
		// The local version is now 2 and curVersion 3 is newer, so the check runs on, and
		// supportVersion 2 above the installed 1 stores notice 2, which the relaunch reads.
		assertTrue(ParserUtils.needUpdate(activity, info));
		SubwayOnline next = AppHost.relaunch().get();
		AlertDialog force = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(next.getString(R.string.upgrade_force), dialogMessage());
		// A non-cancelable dialog is not dismissed by back.
		assertFalse(shadowOf(force).isCancelable());
	}

	@Test
	public void updateAnsweredWithAnErrorIsNotSaved() throws Exception {
		// The version file offers version 2 at an address for gone.apk, which this data directory
		// lacks, so the download gets a 404.
		File data = new File(Files.createTempDirectory("stub").toFile(), "ver");
		data.mkdir();
		Files.writeString(new File(data, "VersionInfo.xml").toPath(), "<v><android15><curVersion>2</curVersion>"
				+ "<supportVersion>1</supportVersion><address>{base}gone.apk</address></android15></v>");
		// The default server is stopped first because startStub returns early while one is alive,
		// and both use the same port.
		AppHost.stopStub();
		try {
			AppHost.startStub(data.getParent());
			AppHost.freshProcess();
			// Called on the agent directly, with no activity; the checks follow without await, so
			// they rely on checkUpdate having made its download attempt before it returns.
			SubwayServiceAgent.getInstance(RuntimeEnvironment.getApplication()).checkUpdate();
		} finally {
			// Runs even if the check throws, so later tests find the default server again.
			AppHost.stopStub();
			AppHost.startStub();
		}
		assertTrue(stubLog().contains("gone.apk -> 404"));
		// A 404 answer leaves the stored version code at its default 0 and saves no file path.
		assertEquals(0, PreferencesSettings.getLocalPackageVersionCode(RuntimeEnvironment.getApplication()));
		assertEquals("", PreferencesSettings.getUpdateApkPath(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void leavingAsksWithLostCommentThenStopsOrMinimizes() throws Exception {
		ActivityController<SubwayOnline> controller = AppHost.launch();
		SubwayOnline activity = controller.get();
		await("playback", () -> playing(activity));
		activity.findViewById(R.id.minimize).performClick();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Coming back registers the status receiver and binds the service no second time.
		controller.pause().stop().restart().resume();
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(
				new Intent("com.lanbelia.subway.asyncopencomplete")).size());
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		type(activity, R.id.comment_text, "还没发出去");
		// Back with unsent comment text asks with the lost-comment message rather than the plain
		// exit message.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.exit_msg_lost_comment), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		finished(controller);
		assertFalse(AppHost.player.isPlaying());
		await("the offline report", () -> stubLog().contains("deviceId=" + AppHost.deviceId + "&platform=android&flag=0"));
	}

	@Test
	public void connectivityLostThenRegainedRestartsPlayback() throws Exception {
		SubwayOnline activity = AppHost.launch().get();
		await("playback", () -> playing(activity));
		// Robolectric delivers this broadcast to the activity's registered receiver once the
		// looper idles, which the next line does.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AppHost.idle();
		assertEquals(activity.getString(R.string.network_error_msg), dialogMessage());
		assertEquals(activity.getString(R.string.paused), text(activity, R.id.music_loading));
		// The player is stopped by hand, so playing becomes true again only if the
		// regained-connectivity broadcast restarts it; that broadcast carries no
		// EXTRA_NO_CONNECTIVITY.
		AppHost.player.stop();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("playback again", () -> playing(activity));
	}

	@Test
	public void networkErrorDialogRetryResends() throws Exception {
		// With the server down, the first requests fail and launch must show the timeout dialog;
		// the server comes back in finally, before the retry is clicked.
		AppHost.stopStub();
		SubwayOnline activity;
		try {
			activity = AppHost.launch().get();
			await("the network-error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& activity.getString(R.string.network_error_timeout_msg).equals(dialogMessage()));
		} finally {
			AppHost.startStub();
		}
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		await("the request sent again", () -> text(activity, R.id.online_number).endsWith("人在线"));
	}
}
