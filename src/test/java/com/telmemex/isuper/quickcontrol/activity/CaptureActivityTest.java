/*
 * Starts CaptureActivity with a CAPTURE_TYPE extra, then feeds built camera preview frames to its
 * preview callback through Robolectric's camera shadow. It checks where the decoded serial goes:
 * type 0 starts RegisterActivity and type 2 sends a broadcast, and in both cases the activity
 * finishes. sendFrame sizes each frame from the camera's own preview parameters, so it relies on
 * setup() having opened the camera into the activity's field named camera. A frame without a code
 * must change nothing.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 4: a QR code of a serial in a camera preview frame reaches RegisterActivity (types 0, 1)
 * or AddNewActivity's broadcast (type 2).
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	/**
	 * Any text QRCodeWriter can encode will do here; the same value must come back in
	 * SOURCE_SERIAL_NO.
	 */
	private static final String SERIAL = "1A2B3C4D5E6F";

	private CaptureActivity start(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		intent.putExtra("CAPTURE_TYPE", type);
		return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
	}

	/** Hands an NV21 frame of the camera's preview size to the opened camera's callback. */
	private void sendFrame(CaptureActivity activity, String qrText) throws Exception {
		// The private field is read by name, so renaming it in CaptureActivity breaks this lookup.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// NV21 is a full Y plane of w*h bytes followed by interleaved chroma of w*h/2 bytes; at
		// 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, 0, w * h, (byte) 235); // white luminance
		Arrays.fill(frame, w * h, frame.length, (byte) 128); // neutral chroma
		if (qrText != null) {
			// The code covers two thirds of the shorter side and is centred; at 640x480 this gives
			// side 320, left 160 and top 80.
			int side = Math.min(w, h) * 2 / 3;
			BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, side, side);
			int left = (w - side) / 2, top = (h - side) / 2;
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (matrix.get(x, y)) {
						// Only the Y plane is written: dark modules get luminance 16 against the
						// 235 background.
						frame[(top + y) * w + left + x] = 16;
					}
				}
			}
		}
		// The activity's callback runs with this frame before the call returns, so the checks can
		// follow at once.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void qrFrameStartsRegisterWithSerial() throws Exception {
		CaptureActivity activity = start(0);

		// A blank frame goes first, to show that nothing starts or finishes without a code.
		sendFrame(activity, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		sendFrame(activity, SERIAL);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(SERIAL, next.getStringExtra("SOURCE_SERIAL_NO"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void qrFrameForAddNewBroadcastsSerial() throws Exception {
		CaptureActivity activity = start(2);

		sendFrame(activity, SERIAL);
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent serial = null;
		// Keeps the last matching broadcast; if none matches, serial stays null and the assertion
		// below throws.
		for (Intent intent : broadcasts) {
			if ("BROADCAST_KEY_SERIAL_NUMBER".equals(intent.getAction())) {
				serial = intent;
			}
		}
		assertEquals(SERIAL, serial.getStringExtra("SOURCE_SERIAL_NO"));
		// Type 2 starts no activity, yet the capture screen still finishes.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
