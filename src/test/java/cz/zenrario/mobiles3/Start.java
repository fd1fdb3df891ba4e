/*
 * Launches ActMain through Robolectric's full lifecycle and prints the header, each navigation
 * item's label and the bottom text. It then renders the window into a bitmap, draws the latest
 * alert dialog centred on top when one is showing, and writes the result as a PNG. Nothing is
 * asserted, so a failure shows only as an exception.
 */
package cz.zenrario.mobiles3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: launches ActMain as the system would (manifest, CoApp, resources), prints what
 * the screen shows and writes target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		// setup() runs create through resume, and idling the main looper lets work posted during
		// start run before any view is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Header: " + ((TextView) act.findViewById(R.id.tvHeader)).getText());
		ListView list = act.getListView();
		// Each adapter item is cast to NavigItem and its id is used as a string resource id, so an
		// item that is not a NavigItem throws here.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  [" + i + "] " + act.getString(((NavigItem) list.getAdapter().getItem(i)).id));
		System.out.println("Bottom: " + ((TextView) act.findViewById(R.id.tvBottom)).getText());
		View root = act.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1×1, because a decor view that has not been laid out
		// reports a width or height of 0, and createBitmap rejects zero sizes.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		if (dlg != null && dlg.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dlg).getTitle() + ": " + shadowOf(dlg).getMessage());
			View dv = dlg.getWindow().getDecorView();
			// The dialog is shifted so its centre meets the bitmap's centre. For example, a
			// 1080-wide bitmap and an 800-wide dialog give an x offset of 140.
			canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		// The relative path resolves against the working directory, so a missing target folder
		// there makes the stream constructor throw.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
