import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, not a test: the stand-ins on loopback, ControllApp made from the
 * manifest by Robolectric, then the launcher StartupActivity and every screen it goes on to. Writes
 * the screen it reaches to target/app-screen.png and ends. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		StandIns.start();
		Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// Follows each started activity for at most 30 seconds. Every pass first runs the main
		// looper until it is idle, so posted work and startActivity calls have taken effect before
		// the next intent is read.
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class);
				System.out.println("app-host: " + screen.getClass().getSimpleName() + " -> " + type.getSimpleName());
				screen = Robolectric.buildActivity(type, next).setup().get();
			} else if (screen.isFinishing()) {
				// A finishing screen with no next intent yet may still start one from another
				// thread, so wait briefly and look again.
				Thread.sleep(100);
			} else {
				// The screen neither moved on nor is finishing, so it is the one to draw.
				break;
			}
		}
		// Gives work on other threads time to post its results before the last idle and the draw.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		// Uses the decor view's laid-out size, which setup has produced.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/app-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("app-host: " + screen.getClass().getSimpleName() + " drawn to " + png.getAbsolutePath());
		StandIns.gateway.stop();
		StandIns.cloud.stop();
	}
}
