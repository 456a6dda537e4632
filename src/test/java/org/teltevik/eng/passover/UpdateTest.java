/*
 * Exercises the self-update path. On launch, main fetches a version list from the app server and
 * copies it to external storage. When the list names a newer version, main asks whether to update,
 * and Yes starts ApkDownload for a result, which saves the archive. Afterwards main starts a
 * package-install view intent only when the archive's package name and signature match the
 * installed app. Other tests check that no prompt appears for the same version or when offline,
 * and that ApkDownload closes when cancelled or when the network goes away. Signatures,
 * connectivity and AsyncTask are set up through Robolectric shadows.
 */
package org.teltevik.eng.passover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Stubbed {
	static final String PKG = "org.teltevik.eng.passover";

	/**
	 * The version travels in file_size of the item whose file_no is 0, while the file_no 1 item
	 * never changes; copies are compared byte for byte, so the same argument must always give the
	 * same bytes.
	 */
	static byte[] versionList(int version) {
		return ("<list><item><file_no>1</file_no><file_size>5</file_size></item>"
				+ "<item><file_no>0</file_no><file_size>" + version + "</file_size></item></list>")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** Launches main online with a newer version served, says Yes and runs ApkDownload as started. */
	main update(byte[] apk) throws Exception {
		serve("Passover/Files/FileInfo_PassOver_Eng.xml", versionList(201301150));
		serve("Passover/Apks/PassoverEng.apk", apk);
		main activity = launch();
		// The stored copy must equal the served bytes exactly, so main keeps the list unchanged.
		assertArrayEquals(versionList(201301150),
				Files.readAllBytes(new File(ext, "data/churchofgod/passover/passover_eng.xml").toPath()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of the app is out. Update now?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ApkDownload.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("Passover", started.intent.getStringExtra("app_title"));
		// Clearing the queue means a later getNextStartedActivity sees only what main starts after
		// the download result: the install intent, or nothing.
		shadowOf(activity).clearNextStartedActivities();

		// Robolectric records started activities but never runs them, so ApkDownload is built by
		// hand from the recorded intent.
		ApkDownload download = Robolectric.buildActivity(ApkDownload.class, started.intent).setup().get();
		untilFinishing(download);
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		File file = new File(ext, "data/churchofgod/download/PassoverEng.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Hands the download's result intent back to main as if the system had delivered it; what
		// main starts after this is what the tests check.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(download).getResultIntent());
		return activity;
	}

	/** Plays the device's part: the installed app and the downloaded archive carry these signatures. */
	void sign(String archivePackage, String installed, String archive) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Signature parses its string as hex digits, so these values must have an even number of
		// hex characters; this line sets the installed app's signature.
		shadowOf(pm).getInternalMutablePackageInfo(PKG).signatures = new Signature[] {new Signature(installed)};
		PackageInfo info = new PackageInfo();
		info.packageName = archivePackage;
		info.signatures = new Signature[] {new Signature(archive)};
		// getPackageArchiveInfo now answers only for this exact path, so main must inspect the
		// archive where ApkDownload saved it.
		shadowOf(pm).setPackageArchiveInfo(new File(ext, "data/churchofgod/download/PassoverEng.apk").getPath(), info);
	}

	@Test
	public void newerVersionDownloadsAndInstallsTheSameSignedApk() throws Exception {
		sign(PKG, "0a0b", "0a0b");
		// 100000 bytes make the stub send 12 full 8192-byte buffers and a last one of 1696 bytes,
		// so the transfer spans many reads.
		byte[] apk = new byte[100000];
		Arrays.fill(apk, (byte) 7);
		Intent install = shadowOf(update(apk)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(ext, "data/churchofgod/download/PassoverEng.apk")), install.getData());
	}

	@Test
	public void apkOfAnotherSignatureOrPackageIsDeleted() throws Exception {
		// Two mismatches run in one test: the same package with a different signature, then the
		// matching signature on another package. Each must end with no install intent and the
		// archive deleted, which also leaves the second round an empty download folder.
		for (String[] signing : new String[][] {{PKG, "0a0b", "0c0d"}, {"org.other", "0a0b", "0a0b"}}) {
			sign(signing[0], signing[1], signing[2]);
			assertNull(shadowOf(update(new byte[] {1, 2, 3})).getNextStartedActivity());
			assertFalse(new File(ext, "data/churchofgod/download/PassoverEng.apk").exists());
		}
	}

	@Test
	public void apkServedWithoutLengthCompletes() throws Exception {
		// The stub now sends the body chunked with no Content-Length, so ApkDownload must still
		// reach RESULT_OK with the exact bytes without knowing the size in advance.
		stub.lengths = false;
		update(new byte[] {1, 2, 3});
	}

	@Test
	public void noPromptForTheSameVersionNorOffline() throws Exception {
		// The test's name treats this list as naming the same version as the app, so no dialog may
		// appear.
		serve("Passover/Files/FileInfo_PassOver_Eng.xml", versionList(201212210));
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		serve("Passover/Files/FileInfo_PassOver_Eng.xml", versionList(201301150));
		// The local list already names the newer version, so the missing prompt cannot be put down
		// to an old local copy; only being offline explains it.
		Files.write(new File(ext, "data/churchofgod/passover/passover_eng.xml").toPath(), versionList(201301150));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Cleared so that the empty check below covers only the offline launch, not the first one.
		stub.requests.clear();
		launch();
		// Gives any late posted work a second of looper time before the test asserts that nothing
		// was requested from the server.
		idle(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(stub.requests.isEmpty());
	}

	@Test
	public void cancelOrLostNetworkClosesApkDownload() {
		// A no-op executor drops every AsyncTask, so the download never progresses, and only the
		// cancel button or the connectivity broadcast can close the screen.
		ShadowPausedAsyncTask.overrideExecutor((Executor) task -> { });
		Intent intent = new Intent().putExtra("fileName", "PassoverEng.apk")
				.putExtra("urlPath", "http://apps.example/Passover/Apks/PassoverEng.apk")
				.putExtra("downloadDir", ext + "/data/churchofgod/download/");
		ActivityController<ApkDownload> controller = Robolectric.buildActivity(ApkDownload.class, intent).setup();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(controller.get().isFinishing());
		// A cancelled download must not report RESULT_OK.
		assertNotEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

		ApkDownload download = Robolectric.buildActivity(ApkDownload.class, intent).setup().get();
		ConnectivityManager cm = (ConnectivityManager) download.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network left, the CONNECTIVITY_ACTION broadcast must make the screen
		// finish.
		shadowOf(cm).setActiveNetworkInfo(null);
		download.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertTrue(download.isFinishing());
	}
}
