/*
 * Prints a plain-text account of main's first screen and saves a picture of it. It serves a fixed
 * folder through StubServer and launches through Stubbed.launch, so the background version check
 * has already posted its result. It then reads the title, the play button's text and margin, any
 * dialog still showing with its visible buttons, and the latest toast. Last, it draws the window's
 * decor view into an ARGB_8888 bitmap and writes it as a PNG. Native graphics mode is what makes
 * that drawing produce real pixels.
 */
package org.teltevik.eng.passover;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The start: does the host's part (stub server on stubs/www, the device under Robolectric), launches
 * the launcher activity main, prints what its screen shows and saves it as target/main.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer stub = new StubServer(new File("stubs/www"));
		main activity = Stubbed.launch();

		System.out.println("screen: " + activity.getTitle());
		Button play = (Button) activity.findViewById(R.id.play_btn);
		System.out.println("play button: \"" + play.getText() + "\", top margin "
				+ ((RelativeLayout.LayoutParams) play.getLayoutParams()).topMargin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			// AlertDialog hides the buttons it was given no text for, so the visibility check
			// keeps only the buttons a user would see.
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("  [" + button.getText() + "]");
				}
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under mvn is the project root that
		// holds target.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/main.png");
		stub.stop();
	}
}
