// Stand-in for the device that hosts the app: Robolectric plays it here. It starts the AIS feed
// stand-in, launches the manifest's launcher activity, starts each activity the app asks for
// (handing results back when it finishes) and runs the UI thread in step with real time.
// host.fix=lat,lon gives the device a location fix, as an emulator's "geo fix" does.
// host.actions is what the user does, ';'-separated: "wait S" (S seconds), "tap X Y" (a touch
// on the screen), "menu TITLE" (an options menu item), "type TEXT" (into the focused field) and
// "back"; "wait 60" unless set. After each action it draws the screen to target/screen-N.png.
// It prints each new toast, which the screen image does not hold.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import aisfeed.FeedServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	/** A running activity, with how it was started. */
	private static class Task {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
	}

	private final Deque<Task> tasks = new ArrayDeque<Task>();
	private Toast shown;

	@Test
	public void run() throws Exception {
		FeedServer feed = FeedServer.startOnProxyPort();
		Context app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		String fix = System.getProperty("host.fix");
		if (fix != null) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(fix.split(",")[0]));
			location.setLongitude(Double.parseDouble(fix.split(",")[1]));
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.simulateLocation(location);
		}
		int shot = 0;
		for (String action : System.getProperty("host.actions", "wait 60").split(";")) {
			String[] words = action.trim().split(" ", 2);
			System.out.println("> " + action.trim());
			act(words[0], words.length > 1 ? words[1] : "");
			run(words[0].equals("wait") ? Double.parseDouble(words[1]) : 2);
			if (tasks.isEmpty()) {
				System.out.println("the app has closed");
				break;
			}
			draw("target/screen-" + (++shot) + ".png");
		}
		feed.stop();
	}

	private Activity top() {
		return tasks.peek().controller.get();
	}

	/** A dialog that is showing over the top activity, or null. */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void start(Intent intent, int requestCode) throws ClassNotFoundException {
		Task task = new Task();
		task.intent = intent;
		task.requestCode = requestCode;
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		if (!tasks.isEmpty()) {
			tasks.peek().controller.pause();
		}
		task.controller = Robolectric.buildActivity(type, intent).setup();
		if (!tasks.isEmpty()) {
			tasks.peek().controller.stop();
		}
		tasks.push(task);
		System.out.println("screen: " + type.getSimpleName());
	}

	/** Starts what the top activity asked for, and closes it when it has finished. */
	private void follow() throws ClassNotFoundException {
		ShadowActivity shadow = shadowOf(top());
		ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
		if (next != null) {
			shadow.getNextStartedActivity();
			start(next.intent, next.requestCode);
		} else if (top().isFinishing()) {
			Task done = tasks.pop();
			done.controller.pause();
			if (!tasks.isEmpty()) {
				if (done.requestCode >= 0) {
					// The result is handed over before the earlier activity's onRestart and
					// onStart, whereas a device calls onActivityResult just before onResume.
					shadowOf(top()).receiveResult(done.intent, shadow.getResultCode(),
							shadow.getResultIntent());
				}
				tasks.peek().controller.restart().resume();
				System.out.println("screen: " + top().getClass().getSimpleName());
			}
			done.controller.stop().destroy();
		}
	}

	private void run(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end && !tasks.isEmpty()) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			follow();
			if (ShadowToast.getLatestToast() != shown) {
				shown = ShadowToast.getLatestToast();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}

	private void act(String verb, String argument) {
		if (verb.equals("tap")) {
			String[] xy = argument.split(" ");
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, action,
						Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
			}
		} else if (verb.equals("menu")) {
			RoboMenu menu = new RoboMenu(top());
			// The menu is built anew for each action and onPrepareOptionsMenu is never called, so
			// items that it would hide or disable are still clicked; a device prepares the menu
			// before showing it.
			top().onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().toString().equalsIgnoreCase(argument)) {
					shadowOf(top()).clickMenuItem(item.getItemId());
				}
			}
		} else if (verb.equals("type") && top().getWindow().getDecorView().findFocus() instanceof TextView) {
			((TextView) top().getWindow().getDecorView().findFocus()).append(argument);
		} else if (verb.equals("back") && dialog() != null) {
			dialog().cancel();
		} else if (verb.equals("back")) {
			// Back calls onBackPressed directly, so overrides of onKeyDown or dispatchKeyEvent
			// never see it, unlike a back key press on a device.
			top().onBackPressed();
		} else if (!verb.equals("wait")) {
			System.out.println("nothing done: " + verb + " " + argument);
		}
	}

	/** Draws the top activity and, where it stands on the screen, a dialog that is showing. */
	private void draw(String file) throws Exception {
		View screen = top().getWindow().getDecorView();
		Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		screen.draw(canvas);
		if (dialog() != null) {
			View window = dialog().getWindow().getDecorView();
			int[] at = new int[2];
			window.getLocationOnScreen(at);
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn: " + file);
	}
}
