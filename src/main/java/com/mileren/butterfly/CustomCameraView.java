/*
 * Shows the live camera preview: the holder callback opens the camera once the surface exists,
 * sets JPEG format and starts the preview when the surface size is set, and stops and releases the
 * camera when the surface is destroyed.
 */
package com.mileren.butterfly;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CustomCameraView extends SurfaceView {
    Camera camera;
    SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {

        public void surfaceCreated(SurfaceHolder holder) {
            /** Open the camera and attach it to the preview surface */
            camera = Camera.open();
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
            }
        }

        // Uses the camera opened in surfaceCreated, which the holder reports before any size
        // change.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(PixelFormat.JPEG);
            camera.setParameters(parameters);
            camera.startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            camera.stopPreview();
            camera.release();
        }
    };

    /**
     * Surface view showing the camera preview.
     *
     * @param context
     */
    public CustomCameraView(Context context) {
        super(context);

        previewHolder = this.getHolder();
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // surfaceHolderListener is already set here, because field initializers run before the
        // constructor body.
        previewHolder.addCallback(surfaceHolderListener);
    }
    SurfaceHolder previewHolder = null;
}
