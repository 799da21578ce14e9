package com.telmemex.isuper.quickcontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.util.ColorUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class LightControlTest {
	private static final String LIGHT = "00158D0000A1B201";

	private int since; // the gateway's frames before this test

	private MainActivity mainScreen() throws Exception {
		// Read before StandIns.mainScreen() so that frames the screen sends while it opens count
		// as this test's. With no gateway yet, every frame taken later belongs to this test.
		since = StandIns.gateway == null ? 0 : StandIns.gateway.received().size();
		return StandIns.mainScreen();
	}

	@After
	public void closeMainScreen() {
		StandIns.closeMainScreen();
	}

	/** The light's pages, in the order TimeFragment adds them: colour, brightness, music, timers. */
	private static View page(View screen, int i) {
		return ((ViewGroup) screen.findViewById(R.id.preview_viewpagger)).getChildAt(i);
	}

	private List<String> received() { // the gateway's frames in this test
		// The gateway hands back a copy, so the sub-list cannot change while a caller walks it.
		List<String> all = StandIns.gateway.received();
		return all.subList(since, all.size());
	}

	private long count(String prefix) {
		return received().stream().filter(f -> f.startsWith(prefix)).count();
	}

	private void taken(String frame) {
		StandIns.waitUntil(frame, () -> received().contains(frame));
	}

	private static void touch(View v, float x, float y, int... actions) {
		// The coordinates are local to v, since each event goes straight to v and not through its
		// parents.
		for (int action : actions) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void tap(View v, float x, float y) {
		touch(v, x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	/** Job 12: a tap on the disk sends its colour, the bar the brightness, the circle white light. */
	@Test
	public void colourBrightnessAndWhite() throws Exception {
		View picker = page(StandIns.openDevice(mainScreen(), LIGHT).getView(), 0);
		tap(picker.findViewById(R.id.color_disk), 100, 100);
		taken("02/0300 " + LIGHT + " 0600C30014"); // the disk's red E53935: hue 00, saturation C3
		SeekBar bar = picker.findViewById(R.id.brightness_adjust);
		// The middle of the bar gives a progress that depends on its laid-out width, so the
		// expected frame reads the progress back rather than fixing a number.
		tap(bar, bar.getWidth() / 2, bar.getHeight() / 2);
		taken("02/0008 " + LIGHT + " 00" + String.format("%02X", bar.getProgress()) + "0014");
		picker.findViewById(R.id.white_circle).performClick();
		taken("02/0300 " + LIGHT + " 0600000014");
	}

	/** Flash panel: taps list at most 6 colours (none sent), the bar sets the interval; start, stop. */
	@Test
	public void flashListStartsAndStops() throws Exception {
		View picker = page(StandIns.openDevice(mainScreen(), LIGHT).getView(), 0);
		picker.findViewById(R.id.control).performClick();
		HorizontalListView flash = picker.findViewById(R.id.horizon_listview);
		tap(picker.findViewById(R.id.color_disk), 2, 2); // off the disk
		assertEquals(0, flash.getAdapter().getCount());
		// Seven taps on the same spot, one more than the list holds, show that the seventh is
		// refused.
		for (int i = 0; i < 7; i++) tap(picker.findViewById(R.id.color_disk), 100, 100);
		assertEquals(6, flash.getAdapter().getCount());
		SeekBar bar = picker.findViewById(R.id.brightness_adjust);
		tap(bar, bar.getWidth() / 2, bar.getHeight() / 2);
		picker.findViewById(R.id.begin).performClick();
		// The interval byte is progress * 100 / 250; for example, a progress of 125 gives 50, sent
		// as 32.
		taken("02/0300 " + LIGHT + " 0B" + "00C3E5".repeat(6) + "00" // six times the disk's red, interval
				+ String.format("%02X", bar.getProgress() * 100 / 250));
		picker.findViewById(R.id.begin).performClick();
		taken("02/0300 " + LIGHT + " 0C");
		// Exactly two frames, the start and the stop, prove that the colour taps and the bar sent
		// nothing while the flash panel was open.
		assertEquals(2, count("02/0300 " + LIGHT) + count("02/0008 " + LIGHT));

		// a tap selects a swatch; a finger swiping up across another (three moves) removes that one only
		tap(flash.getChildAt(0), 5, 5);
		// Lets the posted redraw of the list run, so the selection mark is visible before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, flash.getChildAt(0).findViewById(R.id.color1).getVisibility());
		View swatch = flash.getChildAt(1);
		// One DOWN at y 30, then MOVEs at 20, 10 and 0: a 30 px swipe upward inside the second
		// swatch.
		for (int y = 30; y >= 0; y -= 10) {
			touch(swatch, 5, y, y == 30 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE);
		}
		assertEquals(5, flash.getAdapter().getCount());
	}

	/**
	 * Job 13: a finger turning the dial slowly (3 degrees a move, through the screen, not taken by the
	 * pager) sends ever brighter 02/0008; a tap on its middle: off, then full.
	 */
	@Test
	public void brightnessDial() throws Exception {
		MainActivity main = mainScreen();
		View screen = StandIns.openDevice(main, LIGHT).getView();
		screen.findViewById(R.id.controllPanel2).performClick();
		BrightnessView dial = (BrightnessView) page(screen, 1);
		// a phone draws its frames while the page slides in (which also sizes the dial); Robolectric does not draw
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View decor = main.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f, r = dial.getWidth() * 0.3f;
		int[] at = new int[2];
		// The turn is sent to the activity, not the dial, so the points need window coordinates:
		// the dial's offset plus its local centre.
		dial.getLocationInWindow(at);
		// The DOWN is at 140°, the MOVEs run every 3° up to 398°, and the UP comes at 401° clamped
		// to 400°, which makes 260° of turn. The y axis points down, so a growing angle turns
		// clockwise on screen.
		for (int deg = 140; deg <= 401; deg += 3) {
			double a = Math.toRadians(Math.min(deg, 400));
			float x = at[0] + cx + r * (float) Math.cos(a), y = at[1] + cy + r * (float) Math.sin(a);
			int action = deg == 140 ? MotionEvent.ACTION_DOWN : deg == 401 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		// A tap dispatched to the dial itself, so the centre is in the dial's own coordinates.
		tap(dial, cx, cy);
		taken("02/0008 " + LIGHT + " 00000000"); // after the turn's frames (one connection)
		int last = -1;
		// Only the frames before the first "off" frame belong to the turn. Each one's brightness
		// sits at characters 27 to 28, after "02/0008 ", the 16-character address, a space and
		// "00".
		for (String f : received().subList(0, received().indexOf("02/0008 " + LIGHT + " 00000000"))) {
			if (!f.startsWith("02/0008 ")) continue;
			assertTrue(f, f.matches("02/0008 " + LIGHT + " 00\\w\\w0000") && Integer.parseInt(f.substring(27, 29), 16) > last);
			last = Integer.parseInt(f.substring(27, 29), 16);
		}
		// C8 is 200 of FF.
		assertTrue("turned up to " + last, last >= 0xC8);
		// The second tap on the middle, after the light is off, asks for full brightness, FF.
		tap(dial, cx, cy);
		taken("02/0008 " + LIGHT + " 00FF0000");
	}

	/**
	 * Job 14: while music is on, the microphone's sound becomes colour frames; off, they stop. A
	 * microphone that fails ends the recording; each one is let go, also when the screen is left.
	 */
	@Test
	public void musicSendsColoursWhileOn() throws Exception {
		// Filled on the recording thread and read on the test thread, hence copy-on-write.
		// addIfAbsent keeps each AudioRecord once, in the order of its first read.
		CopyOnWriteArrayList<AudioRecord> mics = new CopyOnWriteArrayList<>();
		ShadowAudioRecord.setSourceProvider(mic -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				mics.addIfAbsent(mic);
				if (mic == mics.get(0)) return AudioRecord.ERROR_INVALID_OPERATION; // as when another app has it
				// a tone of amplitude 1000: mean square 1,000,000, as in MusicPlayerView's own example
				for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 16 < 8 ? 1000 : -1000);
				LockSupport.parkNanos(20_000_000); // as a microphone gives its samples
				return size;
			}
		});
		MainActivity main = mainScreen();
		View screen = StandIns.openDevice(main, LIGHT).getView();
		screen.findViewById(R.id.controllPanel3).performClick();
		View on = page(screen, 2).findViewById(R.id.music_on);
		// The first recording gets microphone 0, which fails at once; the recording must end and
		// let it go.
		on.performClick();
		letGo(mics, 0);
		// Music on again takes a new microphone, index 1, which gives the tone.
		on.performClick();
		StandIns.waitUntil("colour frames", () -> count("02/0300 " + LIGHT) >= 3);
		assertTrue(received().stream().filter(f -> f.startsWith("02/0300 ")) // hue, saturation, no transition
				.allMatch(f -> f.matches("02/0300 " + LIGHT + " 06\\w{4}0000")));
		on.performClick();
		letGo(mics, 1);
		// After turning off, 200 ms lets a frame already sent arrive. The next 500 ms must then
		// bring no new colour frame.
		Thread.sleep(200); // a frame already on its way
		long sent = count("02/0300 " + LIGHT);
		Thread.sleep(500);
		assertEquals(sent, count("02/0300 " + LIGHT));
		on.performClick();
		// The third start takes microphone 2. Leaving with Back, both down and up, must release it
		// without music being turned off.
		StandIns.waitUntil("music on again", () -> mics.size() == 3);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		letGo(mics, 2);
	}

	private static void letGo(List<AudioRecord> mics, int i) {
		// The size check comes first, so get(i) is never called on a microphone that has not read
		// yet. A released AudioRecord reports STATE_UNINITIALIZED.
		StandIns.waitUntil("microphone " + i + " released",
				() -> mics.size() > i && mics.get(i).getState() == AudioRecord.STATE_UNINITIALIZED);
	}

	/** The quarter disk (no screen shows it): its flashing stops once it leaves the window. */
	@Test
	public void diskFlashStopsWhenLeft() {
		Activity screen = Robolectric.setupActivity(Activity.class);
		ColorDiskView disk = new ColorDiskView(screen);
		screen.setContentView(disk);
		disk.findViewById(R.id.begin).performClick();
		assertTrue(disk.isSending);
		// Replacing the content view detaches the disk from the window, which must stop the
		// flashing started by the click.
		screen.setContentView(new View(screen));
		assertFalse(disk.isSending);
	}

	/** The colour frames' HSV: hue and saturation 00-FE, hues AD-B3 sent as AA and B4-B7 as AC. */
	@Test
	public void rgbToHsv() {
		assertEquals("00FEFF", ColorUtil.rgbToHsv("FF0000"));
		assertEquals("0000FF", ColorUtil.rgbToHsv("FFFFFF")); // value FF is sent
		assertEquals("AAFEFF", ColorUtil.rgbToHsv("2E00FF")); // hue B1
		assertEquals("ACFEFF", ColorUtil.rgbToHsv("4600FF")); // hue B5
	}
}
