/*
 * Test helper that sets up what a Robolectric test of SubwayOnline needs from outside the app: a
 * stub HTTP server run as a separate Java process, cleared singletons, a new device id, a known
 * stream duration and a bound playback service. launch starts from a clean process state, while
 * relaunch keeps it. In both, the service is created first and its binder registered, so the
 * activity's bindService receives it. Tests then poll with await, which idles the main looper
 * between checks.
 */
package com.lanbelia.subway;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanbelia.subway.network.SubwayService;
import com.lanbelia.subway.network.SubwayServiceAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the start, as Android and the device would do it: the stand-in server of
 * stubs/ at the address the surefire setting subway.api names, a fresh process's state, the radio
 * stream known to the media player, and SubwayOnline launched with MediaPlaybackService bound.
 */
public class AppHost {
	public static final String STREAM = "http://live.radio.example:8000/mp3";
	public static final String API = System.getProperty("subway.api");
	private static final File STUB_LOG = new File("target/stub.log");
	private static Process stub;
	private static int devices = 0;
	public static String deviceId;
	public static IMediaPlaybackService player;

	public static synchronized void startStub() throws Exception {
		startStub("stubs/data");
	}

	/** The stand-in serving the files of dataDir. */
	public static synchronized void startStub(String dataDir) throws Exception {
		// A server still alive from an earlier test is reused, so only the first call starts a
		// process.
		if (stub != null && stub.isAlive()) {
			return;
		}
		String port = System.getProperty("stub.port");
		// Runs the stub's source file directly with the current JDK's java launcher, passing the
		// port and data directory; all output is appended to target/stub.log, which stubLog reads.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SubwayStub.java", port, dataDir)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(STUB_LOG)).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// Tries a TCP connect up to 300 times at 50 ms intervals, about 15 seconds in all, before
		// failing.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		fail("the stand-in server did not start");
	}

	public static synchronized void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			// Waiting for the exit frees the port before a following startStub launches a new
			// server on it.
			stub.waitFor();
		}
	}

	/** What the stand-in has printed, a line a request. */
	public static String stubLog() throws Exception {
		return STUB_LOG.exists() ? new String(Files.readAllBytes(STUB_LOG.toPath()), "UTF-8") : "";
	}

	/** A new process: no service threads or singletons left from an earlier run. */
	public static void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { SubwayService.class, SubwayServiceAgent.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			// Only a SubwayService instance is destroyed; the field is cleared in every case, so
			// the next getInstance builds a fresh object.
			if (instance.get(null) instanceof SubwayService) {
				((SubwayService) instance.get(null)).destroy();
			}
			instance.set(null, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		// Each call appends a rising counter, so the stub's log can tell one launch's reports from
		// another's; the first call gives 358240051.
		deviceId = "35824005" + (++devices);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		// Registers the stream with a duration of 600000 ms and no preparation delay, so
		// prepareAsync on STREAM completes once the looper idles.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	public static ActivityController<SubwayOnline> launch() throws Exception {
		freshProcess();
		return relaunch();
	}

	/** The launcher starts SubwayOnline again in the same process. */
	public static ActivityController<SubwayOnline> relaunch() {
		Application app = RuntimeEnvironment.getApplication();
		MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
		IBinder binder = service.onBind(null);
		player = IMediaPlaybackService.Stub.asInterface(binder);
		// Makes the activity's bindService for MediaPlaybackService deliver the same binder that
		// player wraps, so the tests and the app share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
		ActivityController<SubwayOnline> controller = Robolectric.buildActivity(SubwayOnline.class).setup();
		idle();
		return controller;
	}

	/** A request of another client of the server. */
	public static String call(String path) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(API + path).openConnection();
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the worker threads' answers have brought done about. */
	public static void await(String what, Check done) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.ok()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	public interface Check {
		boolean ok() throws Exception;
	}
}
