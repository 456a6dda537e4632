/*
 * Checks three things main does, each on a fresh launch through Stubbed.launch with an empty
 * served folder. It checks where the play button sits at two screen heights. It checks that a
 * "Notice" dialog removes an old data folder only after its positive button is pressed. It checks
 * that back must be pressed twice in quick succession before the activity finishes.
 */
package org.teltevik.eng.passover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Stubbed {
	/**
	 * The cast holds only while play_btn's parent is a RelativeLayout; any other parent fails
	 * every layout check with a ClassCastException.
	 */
	static RelativeLayout.LayoutParams playParams(main activity) {
		return (RelativeLayout.LayoutParams) activity.findViewById(R.id.play_btn).getLayoutParams();
	}

	@Test
	public void launchPlacesPlayButtonByScreenHeight() {
		RelativeLayout.LayoutParams params = playParams(launch());
		assertEquals(150, params.topMargin);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);

		// New qualifiers apply only to activities created afterwards, which is why main is
		// launched again before the second set of checks.
		RuntimeEnvironment.setQualifiers("h1200dp");
		params = playParams(launch());
		assertEquals(440, params.topMargin);
		assertEquals(205, params.height);
	}

	@Test
	public void oldFolderIsDeletedWithItsContentsOnConfirm() throws Exception {
		File old = new File(ext, "data/org.teltevik.passover");
		// The nested folder with a file in it matters: File.delete fails on a non-empty directory,
		// so old vanishes only if the whole tree is removed.
		new File(old, "sub").mkdirs();
		new File(old, "a.txt").createNewFile();
		new File(old, "sub/b.txt").createNewFile();

		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle());
		// Nothing may be removed while the dialog is merely shown.
		assertTrue(old.exists());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(old.exists());
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		main activity = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// Advances the looper clock by 2000 ms, so a gap of exactly two seconds already counts as
		// too late, and the next press starts over with a fresh toast.
		idle(2000);
		// Clearing the recorded toast makes the next assertion prove that a new toast was shown,
		// not the first one read again.
		ShadowToast.reset();
		activity.dispatchKeyEvent(back);
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}
}
