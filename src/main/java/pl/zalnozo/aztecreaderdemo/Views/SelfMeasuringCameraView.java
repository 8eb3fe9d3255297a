package pl.zalnozo.aztecreaderdemo.Views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview and measures itself to the preview's aspect ratio, turned for the
 * portrait screen, within the room it is given.
 */
public class SelfMeasuringCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public SelfMeasuringCameraView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // In portrait the preview's width runs along the screen's height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (width * size.width > height * size.height) {
            width = height * size.height / size.width;
        } else {
            height = width * size.width / size.height;
        }
        setMeasuredDimension(width, height);
    }
}
