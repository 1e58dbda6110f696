/*
 * Shows a live camera preview on a SurfaceView. The constructor registers the view as its holder's
 * callback, surfaceCreated attaches the given Camera to the surface and starts the preview, and
 * surfaceChanged stops and restarts it on the same holder. surfaceDestroyed is empty.
 */
package com.torsalin.launcher8hd.launcher;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	
	String tag="TAG";
	
	private SurfaceHolder holder;
	private Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;

		this.holder = this.getHolder();
		this.holder.addCallback(this);

		// Push-buffer type is needed for camera previews on old Android versions; newer versions
		// ignore it.
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();

		} catch (IOException e) {
			Log.d(tag, "Error setting camera preview: " + e.getMessage());
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (this.holder.getSurface() == null)
			return;

		try {
			// Errors are ignored here because the preview may not be running yet.
			this.camera.stopPreview();
		} catch (Exception e) {
		}

		try {
			camera.setPreviewDisplay(this.holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.d(tag, "Error starting camera preview: " + e.getMessage());
		}
	}
}
