/*
 * Switches a camera to continuous-picture focus and returns a tap listener that runs a single
 * focus pass. setupContinuousFocus needs an open camera, and the listener keeps using that same
 * camera.
 */
package pl.zalnozo.aztecreaderdemo.Scanning.CameraManager.Utils;

import android.hardware.Camera;
import android.view.View;

import java.util.List;

/**
 * Focus settings of the camera.
 */
public class AutoFocusUtils {
    public static class AutoFocusException extends Exception {
        public AutoFocusException(String message) {
            super(message);
        }
    }

    /**
     * Turns on continuous focus and returns a tap listener that runs one focus cycle, then goes
     * back to continuous focus.
     */
    public static View.OnClickListener setupContinuousFocus(final Camera camera) throws AutoFocusException {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        // A null list counts as unsupported, so the exception is thrown before any parameter is
        // changed.
        if (modes == null || !modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            throw new AutoFocusException("Continuous focus is not supported!");
        }
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // Cancelling once the pass ends lets the camera go back to the continuous
                        // mode set above.
                        camera.cancelAutoFocus();
                    }
                });
            }
        };
    }
}
