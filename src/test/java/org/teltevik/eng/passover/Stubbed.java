/*
 * Base class for the activity tests. Before each test it starts a StubServer over a fresh
 * temporary folder and clears main.arrFileList, and after each test it stops the server. Tests put
 * files in that folder with serve, start main with launch, and move the paused main looper with
 * idle or untilFinishing, because Robolectric runs posted work only when the looper is idled.
 */
package org.teltevik.eng.passover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import server.StubServer;

/** Serves a test folder through the stub server and launches main as the device would. */
abstract class Stubbed {
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	StubServer stub;
	final File ext = Environment.getExternalStorageDirectory();

	@Before
	public void serve() throws Exception {
		stub = new StubServer(www.getRoot());
		main.arrFileList = null;	// a new app process
	}

	@After
	public void stop() {
		stub.stop();
	}

	File serve(String path, byte[] content) throws Exception {
		File file = new File(www.getRoot(), path);
		// Creates missing parent folders, so a nested path such as Passover/Files/... can be
		// served with no other setup.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper while a background task runs, until the activity finishes. */
	static void untilFinishing(Activity activity) throws InterruptedException {
		// Bounded at 500 rounds of 10 ms, about five seconds of real time; after that it returns
		// quietly even if the activity never finishes, and the caller's assertions then fail.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			idle(0);
		}
	}

	/** Launches main; online, waits until its own thread has read the version list and posted the check. */
	static main launch() {
		main activity = Robolectric.buildActivity(main.class).setup().get();
		// Parks up to 500 times for 10 ms each while common.networkStatus reports a network and
		// the main looper still has nothing scheduled; when it gives NETWORK_NONE the loop ends at
		// once. The idle(100) below then runs whatever was posted within the next 100 ms of looper
		// time.
		for (int i = 0; i < 500 && common.networkStatus(activity) != common.NETWORK_NONE
				&& shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
			LockSupport.parkNanos(10000000);
		}
		idle(100);
		return activity;
	}
}
