package pl.zalnozo.aztecreaderdemo.Scanning.CameraManager;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import java.util.List;

import pl.zalnozo.aztecreaderdemo.Scanning.CameraManager.Utils.AutoFocusUtils;

/**
 * Opens the back camera and applies the preview settings that the scanning screen asks for.
 */
public class CameraManager {
    public enum AutoFocusMode {
        CONTINUOUS_MODE
    }

    public enum FpsRangeMode {
        DEFAULT
    }

    private Camera camera;

    public CameraManager(Context context) {
    }

    /**
     * Opens the first back-facing camera, with its preview turned for the portrait screen.
     */
    public void setupCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(i);
                camera.setDisplayOrientation(info.orientation);
                return;
            }
        }
        throw new Exception("No back camera found!");
    }

    /**
     * Null once turnOffCamera has released the camera.
     */
    public Camera getCameraInstance() {
        return camera;
    }

    public void turnOffCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * CONTINUOUS_MODE is the only mode: it returns the preview's tap listener that focuses once.
     */
    public View.OnClickListener setupAutoFocus(AutoFocusMode mode) throws AutoFocusUtils.AutoFocusException {
        return AutoFocusUtils.setupContinuousFocus(camera);
    }

    public boolean isFpsRangeAvailable() {
        List<int[]> ranges = camera.getParameters().getSupportedPreviewFpsRange();
        return ranges != null && !ranges.isEmpty();
    }

    /**
     * DEFAULT applies the listed range with the highest maximum.
     */
    public void setFpsRangeMode(FpsRangeMode mode) {
        Camera.Parameters parameters = camera.getParameters();
        int[] best = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (best == null || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        camera.setParameters(parameters);
    }

    public boolean isVideoStabilizationSupported() {
        return camera.getParameters().isVideoStabilizationSupported();
    }

    public void setVideoStabilization(boolean enabled) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setVideoStabilization(enabled);
        camera.setParameters(parameters);
    }

    public boolean isFlashAvailable() {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Switches between torch and off. Returns the new flash mode, or null when the camera refuses it.
     */
    public String toggleFlash() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            String mode = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return mode;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
