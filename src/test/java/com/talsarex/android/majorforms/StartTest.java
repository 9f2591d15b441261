/*
 * Covers the first run: with no login yet, the main screen asks for the login screen; after login
 * it shows the title and the list's "Add new collection" row. The rendered main window is also
 * written to target/main-screen.png as a screenshot.
 */
package com.talsarex.android.majorforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.LoginActivity;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms_1014.R;

import org.junit.Test;

import java.io.FileOutputStream;

/** The start: structure from the backend, login, the main screen (also saved as a screenshot). */
public class StartTest extends AppTest {

	@Test
	public void firstStartDownloadsStructureThenLoginShowsMainScreen() throws Exception {
		MainActivity main = firstStart().get();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		main = loggedIn().get();
		assertEquals("Field Forms", ((TextView) main.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) main.findViewById(R.id.listView);
		View add = list.getAdapter().getView(0, null, list);
		assertEquals("Add new collection", ((TextView) add.findViewById(R.id.add_button)).getText().toString());
		// Pending layout work on the main looper runs first, so the decor view has a size before
		// it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream o = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			shot.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		assertTrue(shot.getWidth() > 0);
	}
}
