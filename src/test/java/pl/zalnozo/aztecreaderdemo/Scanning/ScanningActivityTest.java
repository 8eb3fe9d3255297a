/*
 * Runs the scanning screen under Robolectric with a shadowed camera. The tests cover the
 * permission request, preview start and sizing, focus, frame rate, stabilization, the torch,
 * release on pause, reading Aztec codes from delivered frames, and the about dialog.
 * launchWithCamera grants the permission and registers a back camera before the activity is built.
 * Frames reach the activity through the shadow's preview callback. A test first waits until the
 * count of added callback buffers grows, which shows the reader is ready for another frame, and
 * then fills the newest buffer. The main looper is idled again and again, because results and
 * dialogs show up only after its queued work runs.
 */
package pl.zalnozo.aztecreaderdemo.Scanning;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.zalnozo.aztecreaderdemo.R;
import pl.zalnozo.aztecreaderdemo.Scanning.CameraManager.CameraManager;
import pl.zalnozo.aztecreaderdemo.Scanning.CameraManager.Utils.AutoFocusUtils;
import pl.zalnozo.aztecreaderdemo.Views.AboutDialog;
import pl.zalnozo.aztecreaderdemo.Views.SelfMeasuringCameraView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanningActivityTest {

    /**
     * A camera that has a torch, continuous focus and video stabilization.
     */
    @Implements(Camera.class)
    public static class ShadowFullCamera extends ShadowCamera {
        /**
         * The marker key limits the setup to parameters that don't have it yet, so repeated calls
         * don't reapply the lists.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // This key is the one Camera.Parameters.isVideoStabilizationSupported checks for
            // "true", so it also serves as the capability flag.
            if (parameters.get("video-stabilization-supported") == null) {
                // Torch must be listed for isFlashAvailable to return true. OFF is listed as well,
                // so switching back is also a supported mode.
                shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
                shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                parameters.set("video-stabilization-supported", "true");
            }
            return parameters;
        }
    }

    private static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The resume test expects 90 from getDisplayOrientation, because setupCamera passes
        // info.orientation on unchanged.
        info.orientation = 90;
        // Without this entry no back camera is found and setupCamera throws "No back camera
        // found!".
        ShadowCamera.addCameraInfo(0, info);
    }

    private static ActivityController<ScanningActivity> launchWithCamera() {
        Application application = RuntimeEnvironment.getApplication();
        // The permission is granted before the build, so the activity skips the permission request
        // seen in the first test.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        addBackCamera();
        ActivityController<ScanningActivity> controller = Robolectric.buildActivity(ScanningActivity.class).setup();
        // setup runs create, start and resume. Idling then runs whatever those steps posted.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Camera camera(ScanningActivity activity) {
        // The field is read by reflection under the name "cameraManager", so renaming that field
        // breaks every test that calls this helper.
        CameraManager cameraManager = ReflectionHelpers.getField(activity, "cameraManager");
        // This returns null after a pause, since turnOffCamera clears the reference.
        // pauseReleasesCamera therefore takes the camera before pausing.
        return cameraManager.getCameraInstance();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The poll gives up after 10 seconds with "timed out". It checks every 20 ms and idles
            // the looper between checks.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes a 640x480 frame holding the Aztec code of text (blank for null) into the buffer that
     * was added last, which belongs to the thread that holds the preview callback, and delivers it.
     */
    private static void deliverFrame(Camera camera, String text) throws Exception {
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // The newest buffer is the one the reader is waiting on. Earlier buffers may belong to
        // frames already handed out.
        byte[] frame = buffers.get(buffers.size() - 1);
        // 255 is white luma, so a null text leaves a blank frame with nothing to decode.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new AztecWriter().encode(text, BarcodeFormat.AZTEC, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // The code is offset by 100 in both axes inside the 640-wide luma plane.
                        // For example, module (0,0) lands at index 100*640+100 = 64100, and a
                        // 300-module side ends at row 400, inside the 480 rows.
                        frame[(y + 100) * 640 + x + 100] = 0;
                    }
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static AlertDialog waitForRecognizedDialog(final Dialog previous) throws Exception {
        // Comparing with previous skips a dialog that is already on screen. A null previous
        // accepts any dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView in which AlertDialog shows its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchWithoutPermissionShowsScreenAndRequestsCamera() {
        // No permission is granted and no camera is registered, so the screen must still build and
        // ask for the permission.
        ScanningActivity activity = Robolectric.buildActivity(ScanningActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.cameraPreviewContainer));
        assertTrue(activity.findViewById(R.id.infoBtn).isShown());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No camera is there, so the Snackbar tells so.
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // The Snackbar shows the message of the exception thrown by setupCamera.
        assertEquals("No back camera found!", snackbarText.getText().toString());
    }

    @Test
    @Config(shadows = ShadowFullCamera.class)
    public void resumeShowsPreviewAndAppliesCameraSettings() {
        ScanningActivity activity = launchWithCamera().get();
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();

        ViewGroup container = activity.findViewById(R.id.cameraPreviewContainer);
        SelfMeasuringCameraView preview = (SelfMeasuringCameraView) container.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder doesn't fire surfaceCreated by itself, so the callbacks are called here
        // to start the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // A 640x480 preview, turned for portrait.
        assertEquals(640f / 480, (float) preview.getHeight() / preview.getWidth(), 0.01);
        assertEquals(preview.getHeight(), activity.findViewById(R.id.previewFront).getHeight());

        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        // The tap listener from setupAutoFocus is attached to the preview, so a click requests one
        // focus pass.
        preview.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        int[] applied = new int[2];
        parameters.getPreviewFpsRange(applied);
        // The applied maximum must equal the largest maximum among the supported ranges, which is
        // the choice setFpsRangeMode makes for DEFAULT.
        assertEquals(parameters.getSupportedPreviewFpsRange().stream().mapToInt(range -> range[1]).max().getAsInt(), applied[1]);
        assertTrue(parameters.getVideoStabilization());
    }

    @Test
    public void continuousFocusMissingThrows() throws Exception {
        addBackCamera();
        CameraManager cameraManager = new CameraManager(RuntimeEnvironment.getApplication());
        cameraManager.setupCamera();

        // The plain shadow camera lacks continuous-picture focus, which is what makes
        // setupContinuousFocus throw here.
        assertThrows(AutoFocusUtils.AutoFocusException.class,
                () -> cameraManager.setupAutoFocus(CameraManager.AutoFocusMode.CONTINUOUS_MODE));
    }

    @Test
    @Config(shadows = ShadowFullCamera.class)
    public void flashButtonTogglesTorch() {
        ScanningActivity activity = launchWithCamera().get();
        ImageView flashBtn = activity.findViewById(R.id.flashBtn);
        // The button is visible only because ShadowFullCamera lists the torch.
        assertEquals(View.VISIBLE, flashBtn.getVisibility());

        flashBtn.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        // Each click must update both the camera's flash mode and the button icon.
        assertEquals(R.drawable.flash_on_black_36dp, shadowOf(flashBtn.getDrawable()).getCreatedFromResId());

        flashBtn.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off_black_36dp, shadowOf(flashBtn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseReleasesCamera() {
        ActivityController<ScanningActivity> controller = launchWithCamera();
        ScanningActivity activity = controller.get();
        Camera camera = camera(activity);
        // Without ShadowFullCamera no torch is listed, so the flash button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.flashBtn).getVisibility());

        controller.pause();

        assertTrue(shadowOf(camera).isReleased());
        // Pausing must both release the camera and remove the preview view from its container.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.cameraPreviewContainer)).getChildCount());
    }

    @Test
    public void framesWithAztecCodesShowRecognizedDialogs() throws Exception {
        ActivityController<ScanningActivity> controller = launchWithCamera();
        final Camera camera = camera(controller.get());
        final List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // The first buffer shows the reader is ready for its first frame.
        waitFor(() -> buffers.size() == 1);

        // A blank frame yields no code, yet scanning goes on, which the second buffer confirms.
        deliverFrame(camera, null);
        waitFor(() -> buffers.size() == 2);
        deliverFrame(camera, "first code");
        AlertDialog first = waitForRecognizedDialog(null);
        assertEquals("first code", message(first));

        // Closing with the negative button resumes scanning, which adds a third buffer.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> buffers.size() == 3);
        deliverFrame(camera, "second code");
        // first is passed as previous so that only a new dialog counts.
        assertEquals("second code", message(waitForRecognizedDialog(first)));
        controller.pause();
    }

    @Test
    public void aboutDialogOpensWebsiteAndPausesScanning() throws Exception {
        ActivityController<ScanningActivity> controller = launchWithCamera();
        ScanningActivity activity = controller.get();
        final Camera camera = camera(activity);
        final List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        waitFor(() -> buffers.size() == 1);

        activity.findViewById(R.id.infoBtn).performClick();
        AboutDialog dialog = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.websiteLink).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://zalnozo.pl/", intent.getDataString());

        // While the dialog shows, a code is read but no thread is handed the next frame.
        deliverFrame(camera, "paused");
        // The fixed sleep gives any decoding time to finish. A count still at 1 afterwards shows
        // that no buffer was added.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, buffers.size());

        dialog.dismiss();
        // Dismissing the dialog resumes scanning, which the second buffer confirms.
        waitFor(() -> buffers.size() == 2);
        deliverFrame(camera, "resumed");
        // No recognized dialog existed before, so any alert dialog that appears is the result.
        assertEquals("resumed", message(waitForRecognizedDialog(null)));
        controller.pause();
    }
}
