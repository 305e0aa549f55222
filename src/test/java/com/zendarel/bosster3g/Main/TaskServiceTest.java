/*
 * Runs TaskService for real under Robolectric: pings go to real hosts and downloads to an
 * HttpServer on the loopback address. Service time passes only when the main looper is idled.
 * start stores localhost and a one-second interval before creating the service, and round advances
 * one interval and joins the threads that appeared. Outcomes are read back from the Load and
 * errorsInRow log tags, from errorsInRow itself and from the broadcast list.
 */
package com.zendarel.bosster3g.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zendarel.bosster3g.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(app);
	List<Intent> sent = shadowOf(app).getBroadcastIntents();

	ServiceController<TaskService> start(String... keysAndValues) {
		// Every test starts from localhost and a 1000 ms interval, the same 1000 ms that round
		// idles.
		SharedPreferences.Editor editor = sPref.edit().putString("preferences_host", "localhost").putString("preferences_download_interval", "1000");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Pairs are stored as strings after the defaults and override them; an odd count
			// throws ArrayIndexOutOfBoundsException.
			editor.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		editor.commit();
		return Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
	}

	/** Lets one interval pass and waits for the round's thread. */
	void round() throws InterruptedException {
		// The snapshot keeps threads that existed before from being joined. Thread- is the default
		// name prefix of unnamed threads, and each join waits at most 20 s.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(20000);
			}
		}
	}

	String load(int i) {
		return ShadowLog.getLogsForTag("Load").get(i).msg;
	}

	/** The first line of ping's output gives the size sent: "PING host (address) 1024(1052) bytes". */
	void assertPingSize(int i, int size) {
		// [( ] must follow the number, so for size 8 a line with " 8(36)" matches while one with "
		// 80(" does not.
		assertTrue(load(i).split("\n")[0].matches(".* " + size + "[( ].*"));
	}

	String last() {
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void pingSendsBigThenSmall() throws Exception {
		TaskService service = start("preferences_ping_package_size", "-2").get();
		round();
		round();
		// The first round pings with 1024 bytes and, after its reply, the second with 8; no error
		// is counted.
		assertPingSize(0, 1024);
		assertPingSize(1, 8);
		assertEquals(0, service.errorsInRow);
	}

	@Test
	public void pingAfterSlowReplyIsBigAgain() throws Exception {
		start("preferences_max_ping_first_package", "-1");
		round();
		round();
		// With this limit the second ping is 1024 bytes again instead of 8.
		assertPingSize(1, 1024);
	}

	@Test
	public void pingWithoutReplyCountsAnError() throws Exception {
		TaskService service = start("preferences_host", "nosuchhost.invalid").get();
		// The reserved .invalid domain never resolves, so the round counts one error.
		round();
		assertEquals(1, service.errorsInRow);
		// No host answers a ping to the all-hosts group, yet ping prints its statistics.
		sPref.edit().putString("preferences_host", "224.0.0.1").commit();
		round();
		assertEquals(2, service.errorsInRow);
	}

	@Test
	public void downloadLogsTheFileAndCountsAMissingOne() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// source URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/1.txt", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, 5);
				exchange.getResponseBody().write("hello".getBytes());
				exchange.close();
			}
		});
		server.start();
		try {
			TaskService service = start("preferences_type", "1", "preferences_file_size", "1",
					"preferences_download_source", "http://localhost:" + server.getAddress().getPort() + "/").get();
			// Only /1.txt has a handler. With file size 1 the round logs its body; after the
			// switch to 2, the round counts an error.
			round();
			assertEquals("hello", load(0));
			assertEquals(0, service.errorsInRow);
			sPref.edit().putString("preferences_file_size", "2").commit();
			round();
			assertEquals(1, service.errorsInRow);
		} finally {
			server.stop(0);
		}
	}

	ServiceController<TaskService> failedRounds(int rounds) throws Exception {
		// Every round downloads from port 1 of localhost and is expected to fail there.
		ServiceController<TaskService> controller = start("preferences_type", "1", "preferences_download_source", "http://localhost:1/");
		for (int i = 0; i < rounds; i++) {
			round();
		}
		return controller;
	}

	@Test
	public void redFromFiveFailuresWhiteAndStopAtFifty() throws Exception {
		// Each round's state is decided before its own download ends, on the rounds before it.
		ServiceController<TaskService> controller = failedRounds(5);
		// Trace: 5 failed rounds still end blue, and the 6th sees 5 failures and paints red. 44
		// more make 50 rounds with the service still running. The 51st sees 50 failures, paints
		// white and stops the service.
		assertEquals("drawWindowBlue", last());
		round();
		assertEquals("drawWindowRed", last());
		for (int i = 0; i < 44; i++) {
			round();
		}
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		round();
		assertEquals("drawWindowWhite", last());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		sPref.edit().putBoolean("preferences_stop_on_errors", false).commit();
		// With stop_on_errors false, a fresh service stays red and running after the same 51
		// failures.
		controller = failedRounds(51);
		assertEquals("drawWindowRed", last());
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void notificationStopsTheServiceAndDestroyReleasesAll() throws Exception {
		ServiceController<TaskService> controller = start();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		controller.startCommand(0, 2);
		// After a second start command, the wake lock from the first is no longer held.
		assertFalse(first.isHeld());
		round();
		// Three errorsInRow log lines after two start commands and one round.
		assertEquals(3, missions());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(120);
		// Notification 120 is ongoing, and its first action, titled stop_service, is the one sent
		// below.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.stop_service), notification.actions[0].title);
		notification.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("drawWindowWhite", last());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		// Destroy leaves no wake lock held and no receiver registered.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	void screen(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	int missions() {
		return ShadowLog.getLogsForTag("errorsInRow").size();
	}

	@Test
	public void screenPausesOnlyWhenAsked() throws Exception {
		start();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		screen(Intent.ACTION_SCREEN_OFF);
		screen(Intent.ACTION_SCREEN_ON);
		// Without preferences_pause_on_screen the screen broadcasts change nothing: the same lock
		// is still held, and there is still one mission.
		assertTrue(wakeLock.isHeld());
		assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
		assertEquals(1, missions());

		sPref.edit().putBoolean("preferences_pause_on_screen", true).commit();
		screen(Intent.ACTION_SCREEN_OFF);
		// With pausing on, screen off releases the lock and the two rounds log no mission.
		assertFalse(wakeLock.isHeld());
		round();
		round();
		assertEquals(1, missions());
		screen(Intent.ACTION_SCREEN_ON);
		// Screen on takes a fresh, held wake lock; with one more round that makes 3 missions.
		assertNotSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		round();
		assertEquals(3, missions());
		// One Load entry in all, so no ping result was logged while paused.
		assertEquals(1, ShadowLog.getLogsForTag("Load").size());
	}
}
