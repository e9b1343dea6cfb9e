/*
 * Waits for the offer list to fill, then prints each row's title and date. It also prints the
 * model page's base URL and the URL loaded after the page is marked ready. Last, it draws the main
 * window into a PNG under target.
 */
package fr.elromex.freeapps365.activities;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.galvenor.appgratis.core.webview.ModelWebView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric against the backend stand-in and prints what the main screen
 * shows. Run only by `mvn -B test -Dtest=AppStart` (its name is outside the test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		final AppRun run = new AppRun().start();
		try {
			final ListView list = (ListView) run.main.get().findViewById(R.id.offerList);
			run.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// A missing adapter and an empty one both count as not ready yet.
					return list.getAdapter() != null && list.getAdapter().getCount() > 0;
				}
			}, 30000);
			System.out.println("== Offers listed ==");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built fresh from the adapter with no recycled view, since it is only
				// read, not shown.
				android.view.View row = list.getAdapter().getView(i, null, list);
				TextView title = (TextView) row.findViewById(android.R.id.text1);
				TextView date = (TextView) row.findViewById(android.R.id.text2);
				// A row without text1 is printed as the load-more entry.
				System.out.println((title == null ? "(load more)" : title.getText() + " | " + date.getText()));
			}
			ModelWebView page = (ModelWebView) run.main.get().findViewById(R.id.offerWebview);
			System.out.println("== Offer view ==");
			System.out.println("model page: " + shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
			run.pageLoaded(page);
			// After pageLoaded, the last loaded URL is what the app gave the page in answer to
			// ui/ready.
			System.out.println("data given: " + shadowOf(page).getLastLoadedUrl());
			android.view.View screen = run.main.get().getWindow().getDecorView();
			// The bitmap takes the decor view's size, so a window not yet laid out with zero width
			// or height makes createBitmap throw; NATIVE graphics mode is what lets draw produce
			// real pixels.
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			screen.draw(new android.graphics.Canvas(bitmap));
			java.io.FileOutputStream png = new java.io.FileOutputStream("target/main-screen.png");
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
			png.close();
			System.out.println("main screen saved to target/main-screen.png");
		} finally {
			run.stop();
		}
	}
}
