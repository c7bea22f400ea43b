// Stand-in for the device that hosts the app: Robolectric plays it here. It starts the AIS feed
// stand-in, launches the manifest's launcher activity and runs the UI thread in step with real time
// for host.seconds seconds (60 unless set). host.fix=lat,lon gives the device a location fix, as
// an emulator's "geo fix" does. Each second it draws the screen to target/screen.png
// and prints each new toast, which the screen image does not hold.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import aisfeed.FeedServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void run() throws Exception {
		FeedServer feed = FeedServer.startOnProxyPort();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		String fix = System.getProperty("host.fix");
		if (fix != null) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(fix.split(",")[0]));
			location.setLongitude(Double.parseDouble(fix.split(",")[1]));
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.simulateLocation(location);
		}
		Toast shown = null;
		long end = System.currentTimeMillis() + Long.getLong("host.seconds", 60) * 1000;
		for (int tick = 1; System.currentTimeMillis() < end; tick++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (ShadowToast.getLatestToast() != shown) {
				shown = ShadowToast.getLatestToast();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (tick % 10 == 0) {
				View screen = activity.getWindow().getDecorView();
				Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
						Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(image));
				try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
		feed.stop();
	}
}
