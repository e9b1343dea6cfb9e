package fr.elromex.freeapps365.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import com.galvenor.appgratis.core.webview.ModelWebView;

/**
 * Runs the app as a phone would under Robolectric, against the backend stand-in: the launcher activity
 * from the manifest, the splash it starts, and the main screen once the splash is gone. Model pages are
 * driven the way a WebView would: page finished, then the console messages the page sends.
 */
public class AppRun {

	public final BackendServer server;
	public final Application app;
	public ActivityController<? extends Activity> main;

	public AppRun() throws Exception {
		server = BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Launches the launcher activity and the splash it starts, and waits until the splash is gone and
	 * the main screen is back in front.
	 */
	public AppRun start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = launch(launcher);
		Intent splashIntent = shadowOf(app).getNextStartedActivity();
		main.pause();
		final ActivityController<? extends Activity> splash = launch(splashIntent);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return splash.get().isFinishing();
			}
		}, 30000);
		splash.pause().stop().destroy();
		main.resume();
		idle(100);
		return this;
	}

	/** Builds and sets up the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets the main looper and the real clock run for the given time. */
	public void idle(long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.nanoTime() < end);
	}

	/** Idles until the condition holds; fails after the timeout. */
	public void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			idle(20);
		}
	}

	/** What a loaded page does first: the WebView reports the page finished, the page sends ui/ready. */
	public void pageLoaded(WebView webView) throws Exception {
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		send(webView, "ui/ready");
	}

	/** Sends a bridge command the way a model page does, through console.log. */
	public void send(WebView webView, String command) throws Exception {
		String protocol = fr.elromex.freeapps365.activities.AppApplication.parameters.get("webview.console.protocol");
		shadowOf(webView).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage(protocol + command, "", 0, ConsoleMessage.MessageLevel.LOG));
		idle(50);
	}

	/** Waits for the offer page of the main screen to get its model, and loads it. */
	public ModelWebView offerPage() throws Exception {
		final ModelWebView page = (ModelWebView) main.get().findViewById(R.id.offerWebview);
		waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
		pageLoaded(page);
		return page;
	}

	/** Taps a menu item of the main screen and launches the loader and the model screen it starts, in that order. */
	public List<ActivityController<? extends Activity>> openModel(int menuItem) throws Exception {
		shadowOf(main.get()).clickMenuItem(menuItem);
		final List<Intent> started = new ArrayList<Intent>();
		waitUntil(() -> {
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				boolean loader = next.getComponent().getClassName().equals(AppLoaderActivity.class.getName());
				started.add(loader ? 0 : started.size(), next);
			}
			return started.size() == 2;
		}, 30000);
		List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
		for (Intent intent : started) {
			opened.add(launch(intent));
		}
		return opened;
	}

	/** Waits for the activities to finish, and ends them as the system would. */
	public void closed(final List<ActivityController<? extends Activity>> opened) throws Exception {
		waitUntil(() -> {
			for (ActivityController<? extends Activity> controller : opened) {
				if (!controller.get().isFinishing()) {
					return false;
				}
			}
			return true;
		}, 30000);
		for (ActivityController<? extends Activity> controller : opened) {
			controller.pause().stop().destroy();
		}
	}

	/** Stops the backend stand-in. */
	public void stop() {
		server.stop();
	}
}
