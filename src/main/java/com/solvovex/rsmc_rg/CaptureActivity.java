/*
 * Scans a QR code from the camera preview and returns its text to the caller. onCreate registers
 * the activity as its SurfaceView's callback, surfaceCreated opens the camera and sends each
 * preview frame to onPreviewFrame, and the first frame that decodes becomes a RESULT_OK result
 * with the text in the extra qrcode. closeCamera detaches the frame callback before stopping and
 * releasing, and nulls the shared camera field so a later surfaceDestroyed does nothing.
 */
package com.solvovex.rsmc_rg;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：显示摄像头预览，逐帧解码，找到后把内容以 qrcode 返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera camera;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		SurfaceView surfaceView = findViewById(R.id.preview_view);
		surfaceView.getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Without a camera the activity ends with no result set, so the caller sees
			// RESULT_CANCELED.
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane is read, over the whole frame, uncropped and not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("qrcode", result.getText());
			setResult(RESULT_OK, intent);
			closeCamera();
			finish();
		} catch (Exception e) {
			//本帧没有二维码，等下一帧
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
