/*
 * Covers the video paths of main and of the download, view and stream screens. Before each test,
 * external storage is mounted with ample free space and an empty data/churchofgod/passover folder.
 * haveCopy builds what the tests treat as a complete copy: the file, plus its length stored as
 * "size" in the "mov" preferences. Tests press play and answer the chain of dialogs through click,
 * then build the started screen by hand from the recorded intent, because Robolectric records
 * started activities but does not run them. Where a test needs it, download progress is frozen
 * with a no-op AsyncTask executor.
 */
package org.teltevik.eng.passover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends Stubbed {
	static final String URL = "http://vod.example/passover/passover_eng/passover_eng.mp4";
	File local;
	SharedPreferences prefs;

	@Before
	public void device() {
		local = new File(ext, "data/churchofgod/passover/passover_eng.mp4");
		local.getParentFile().mkdirs();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mov", Context.MODE_PRIVATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 available blocks of Robolectric's 4096-byte StatFs block give 409,600,000 bytes,
		// enough for every video served here; one test lowers this to 10 blocks.
		ShadowStatFs.registerStats(ext, 200000, 100000, 100000);
	}

	static byte[] video(int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Each byte depends on its position (i = 9 gives 279, stored as 23), so bytes written
			// at a wrong offset, or appended twice, fail the array comparisons.
			bytes[i] = (byte) (i * 31);
		}
		return bytes;
	}

	/** A complete local copy of the given size, with that size stored, and the server's video. */
	void haveCopy(int size, int served) throws Exception {
		Files.write(local.toPath(), video(size));
		prefs.edit().putInt("size", size).commit();
		serve("passover/passover_eng/passover_eng.mp4", video(served));
	}

	static AlertDialog play(main activity) {
		activity.findViewById(R.id.play_btn).performClick();
		idle(0);
		// The latest dialog may have been shown earlier in the same test, so a null result proves
		// only that no dialog has been shown since the test began.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ConnectivityManager network() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static void mobile() {
		// Only wifi is marked unavailable and the mobile network stays up; the tests that call
		// this then expect a warning about data charges.
		shadowOf(network().getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setAvailableStatus(false);
	}

	static Intent started(main activity, Class<?> screen) {
		// Takes the head of the started-activity queue, so each call consumes one start, and the
		// checks must follow the order in which main started them.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** main's download & play path up to the started download screen. */
	Intent confirmDownload(main activity) {
		// Yes on the first dialog leads to a second dialog that states the download size; Yes
		// there starts the download screen.
		AlertDialog confirm = click(play(activity), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Download size: "));
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		return started(activity, download.class);
	}

	@Test
	public void playsCompleteLocalCopy() throws Exception {
		haveCopy(1000, 1000);
		main activity = launch();
		// When the stored size equals the served file's size, play opens view at once, without a
		// dialog.
		assertNull(play(activity));
		Intent intent = started(activity, view.class);
		assertEquals("passover_eng.mp4", intent.getStringExtra("fileName"));

		view screen = Robolectric.buildActivity(view.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoHolder));
		assertEquals("file://" + local.getPath(), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Reporting the end of playback must close the view screen.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void newerServerVideoOffersDownloadOrExistingCopy() throws Exception {
		// A served file of 1200 bytes against a stored 1000 brings the "newer video" dialog;
		// neutral keeps the existing copy.
		haveCopy(1000, 1200);
		main activity = launch();
		AlertDialog dialog = play(activity);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A newer video is on the server."));
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		started(activity, view.class);

		AlertDialog confirm = click(play(activity), AlertDialog.BUTTON_POSITIVE);
		// By the time the size confirmation shows, Yes has already deleted the old copy.
		assertFalse(local.exists());
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Download size: "));
	}

	@Test
	public void downloadsAndPlays() throws Exception {
		serve("passover/passover_eng/passover_eng.mp4", video(300000));
		main activity = launch();
		download screen = Robolectric.buildActivity(download.class, confirmDownload(activity)).setup().get();
		untilFinishing(screen);
		assertArrayEquals(video(300000), Files.readAllBytes(local.toPath()));
		// After a finished download, the stored size equals the file length and the update flag is
		// false.
		assertEquals(300000, prefs.getInt("size", 0));
		assertFalse(prefs.getBoolean("update", true));
		assertEquals(view.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumesPartialDownloadWithRangeOrStartsOverWithout() throws Exception {
		serve("passover/passover_eng/passover_eng.mp4", video(300000));
		Files.write(local.toPath(), Arrays.copyOf(video(300000), 100000));
		Intent intent = new Intent().putExtra("fileName", "passover_eng.mp4").putExtra("fileUrl", URL);
		untilFinishing(Robolectric.buildActivity(download.class, intent).setup().get());
		// The screen asks for the rest of the file from the partial file's length, 100000 bytes,
		// as an open-ended Range.
		assertEquals("/passover/passover_eng/passover_eng.mp4 bytes=100000-", stub.requests.get(0));
		assertArrayEquals(video(300000), Files.readAllBytes(local.toPath()));

		Files.write(local.toPath(), Arrays.copyOf(video(300000), 100000));
		stub.ranges = false;	// the whole file comes back
		// With ranges off, the stub answers 200 with all 300000 bytes; appending them to the
		// 100000 already there would give 400000, so the equality proves the screen starts the
		// file over.
		untilFinishing(Robolectric.buildActivity(download.class, intent).setup().get());
		assertArrayEquals(video(300000), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void downloadNeedsCardAndRoomAndWarnsOfDataCharges() throws Exception {
		serve("passover/passover_eng/passover_eng.mp4", video(1000));
		main activity = launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(play(activity), AlertDialog.BUTTON_POSITIVE);
		assertEquals("No SD card is mounted.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(ext, 200000, 10, 10);
		click(play(activity), AlertDialog.BUTTON_POSITIVE);
		// 10 available blocks of 4096 bytes make 40960 bytes, shown as 40.96 kB.
		assertEquals("Not enough free space on the SD card.\nDownload size: 114 MB\nFree space: 40.96 kB",
				ShadowToast.getTextOfLatestToast());

		ShadowStatFs.registerStats(ext, 200000, 100000, 100000);
		mobile();
		AlertDialog confirm = click(play(activity), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(confirm).getMessage().toString().contains("data charges"));
	}

	@Test
	public void downloadClosesWhenCompleteCancelledOrOffline() throws Exception {
		haveCopy(1000, 1000);
		Intent intent = new Intent().putExtra("fileName", "passover_eng.mp4").putExtra("fileUrl", URL);
		ActivityController<download> done = Robolectric.buildActivity(download.class, intent).setup();
		// A complete copy makes download finish during setup, with a toast and no transfer.
		assertTrue(done.get().isFinishing());
		assertEquals("The video is already downloaded.", ShadowToast.getTextOfLatestToast());
		done.destroy();

		local.delete();
		ShadowPausedAsyncTask.overrideExecutor((Executor) task -> { });
		download screen = Robolectric.buildActivity(download.class, intent).setup().get();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(screen.isFinishing());

		// The no-op executor still applies, so this third screen never progresses, and only the
		// connectivity broadcast can finish it.
		screen = Robolectric.buildActivity(download.class, intent).setup().get();
		shadowOf(network()).setActiveNetworkInfo(null);
		screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void streamsAfterConfirmOnMobileUntilNetworksGoDown() {
		main activity = launch();
		mobile();
		// Neutral on the first dialog chooses streaming; on mobile, a further confirmation needs
		// Yes.
		click(click(play(activity), AlertDialog.BUTTON_NEUTRAL), AlertDialog.BUTTON_POSITIVE);
		Intent intent = started(activity, stream.class);
		assertEquals(URL, intent.getStringExtra("fileUrl"));

		stream screen = Robolectric.buildActivity(stream.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoHolder));
		assertEquals(URL, video.getVideoURIString());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Firing the prepared callback by hand acts as the player becoming ready, and the loading
		// dialog must close then.
		video.getOnPreparedListener().onPrepared(null);
		assertFalse(loading.isShowing());

		// Wifi is already unavailable, so taking mobile down too leaves no network, and the
		// broadcast must close the stream.
		shadowOf(network().getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(false);
		screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void offlineWithoutCopySaysNoNetwork() {
		shadowOf(network()).setActiveNetworkInfo(null);
		main activity = launch();
		assertNull(play(activity));
		assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void menuDeletesCopyOrDownloadsAnew() throws Exception {
		main activity = launch();
		// clickMenuItem takes an item id; as the assertions show, 1 deletes the copy after a
		// confirmation and 2 offers a fresh download.
		shadowOf(activity).clickMenuItem(1);
		assertEquals("There is no downloaded video.", ShadowToast.getTextOfLatestToast());

		haveCopy(1000, 1000);
		shadowOf(activity).clickMenuItem(1);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(local.exists());
		assertEquals("The video is deleted.", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(2);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Download size: "));
	}
}
