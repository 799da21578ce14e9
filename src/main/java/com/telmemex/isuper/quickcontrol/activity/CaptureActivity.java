package com.telmemex.isuper.quickcontrol.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.io.IOException;

/**
 * Scans the QR code of a serial number with the camera. Every preview frame is decoded; a frame
 * without a code is skipped. The decoded text goes, by the CAPTURE_TYPE extra, to
 * RegisterActivity (0 from LoginActivity, 1 from the drawer) or to AddNewActivity as the
 * BROADCAST_KEY_SERIAL_NUMBER broadcast (2). Then the activity finishes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CaptureActivity";

	private static final int CAPTURE_TYPE_LOGIN = 0;
	private static final int CAPTURE_TYPE_DRAWER = 1;
	private static final int CAPTURE_TYPE_ADD_NEW = 2;

	private int captureType;
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private QRCodeReader reader = new QRCodeReader();

	/**
	 * Camera.open runs on the main thread, so frames arrive there, one call per frame. A frame
	 * without a code is dropped and the next frame is tried.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			String text = decode(data, camera);
			if (text != null) {
				onDecoded(text);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// Without the extra, the login value 0 applies. Any value other than 2 starts
		// RegisterActivity.
		captureType = getIntent().getIntExtra(Constants.CAPTURE_TYPE, CAPTURE_TYPE_LOGIN);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		iLog.d(TAG, "captureType:" + captureType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		if (camera == null) {
			iLog.e(TAG, "no camera");
			return;
		}
		// Turns only the on-screen preview for portrait. The bytes given to the callback keep the
		// sensor's orientation.
		camera.setDisplayOrientation(90);
		// Frames reach the callback once the preview runs, i.e. after the surface exists.
		camera.setPreviewCallback(previewCallback);
		// The surface may already exist from before a pause. Otherwise surfaceCreated starts the
		// preview, so both orders end with camera and surface joined.
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release so no frame reaches a released camera.
			// Setting camera to null stops surfaceCreated from using it.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not touched here; onPause stops and releases it.
		hasSurface = false;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			iLog.e(TAG, "preview failed", e);
		}
	}

	/**
	 * Decodes a QR code in an NV21 frame of the camera's preview size; null when there is none.
	 */
	private String decode(byte[] data, Camera camera) {
		// The preview size is read for every frame. The whole frame is the crop (left 0, top 0,
		// full width and height), not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decode(bitmap);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Clears the reader's state so each frame decodes on its own.
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		iLog.d(TAG, "decoded:" + text);
		// no further frames once a code is read
		camera.setPreviewCallback(null);
		if (captureType == CAPTURE_TYPE_ADD_NEW) {
			Intent intent = new Intent(Constants.BROADCAST_KEY_SERIAL_NUMBER);
			intent.putExtra(Constants.SOURCE_SERIAL_NO, text);
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra(Constants.SOURCE_SERIAL_NO, text);
			startActivity(intent);
		}
		// Finishes after either hand-off; onPause then releases the camera.
		finish();
	}
}
