/*
 * Hosts the camera preview and runs a small pool of RecognizingThread workers that take turns
 * receiving single preview frames and decoding them with one shared PspBarcodeReader. onResume
 * configures the camera and its optional features, then builds the preview view, whose posted
 * runnable starts the workers and sizes the overlay to match. Only one worker holds the camera's
 * preview callback at a time: callbackFree marks whether a worker owns it, previewQueue holds the
 * others in arrival order, and each delivered frame hands it to the next queued worker. The
 * recognized flag pauses this hand-off while a result or the about dialog is open, and closing the
 * dialog restarts it. onPause stops the preview, signals the workers, releases the camera and
 * resets the shared state for the next onResume.
 */
package pl.zalnozo.aztecreaderdemo.Scanning;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import pl.zalnozo.aztecreaderdemo.R;
import pl.zalnozo.aztecreaderdemo.Scanning.CameraManager.CameraManager;
import pl.zalnozo.aztecreaderdemo.Scanning.CameraManager.Utils.AutoFocusUtils;
import pl.zalnozo.aztecreaderdemo.Views.AboutDialog;
import pl.zalnozo.aztecreaderdemo.Views.SelfMeasuringCameraView;
import pl.zalnozo.pspbarcodereader.PspBarcodeReader;

/**
 * Activity for scanning barcodes. In here you can use our camera preview component with multi-threading.
 */
public class ScanningActivity extends Activity {
    /**
     * Request code passed along with the camera permission request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 13;
    private static final CameraManager.AutoFocusMode CURRENT_AUTO_FOCUS_MODE = CameraManager.AutoFocusMode.CONTINUOUS_MODE;
    private static final CameraManager.FpsRangeMode CURRENT_FPS_RANGE_MODE = CameraManager.FpsRangeMode.DEFAULT;
    /**
     * Number of recognizing threads started; with two, one can decode its frame while the other
     * waits for the next frame.
     */
    private static final int MAX_THREADS_NUMBER = 2;
    private static final boolean USE_FLASH_IF_SUPPORTED = true;
    private static final boolean USE_ZOOMING_IF_SUPPORTED = false;
    private static final boolean USE_STABILIZATION_IF_SUPPORTED = true;
    private CameraManager cameraManager;
    private SelfMeasuringCameraView cameraPreview;

    protected RelativeLayout previewFront;
    protected ViewGroup cameraPreviewContainer;

    /**
     * Set by the first successful decode or by opening the about dialog; while true, no worker is
     * given the preview callback and further successes are ignored.
     */
    private boolean recognized = false;
    /**
     * True when no worker holds the preview callback, so the next requestPreview may take it
     * directly instead of queueing.
     */
    private boolean callbackFree = true;
    private List<RecognizingThread> recognizingThreads = new ArrayList<>(
            MAX_THREADS_NUMBER);
    /**
     * Workers waiting for the preview callback, served first in, first out by
     * invokePreviewCallbackFromQueue.
     */
    private List<RecognizingThread> previewQueue = new ArrayList<>();
    private ImageView flashBtn;
    private ImageView zoomBtn;
    /**
     * This single reader instance is handed to every worker.
     */
    private PspBarcodeReader barcodeReader = PspBarcodeReader.create();

    static {
        // Runs once, when the class is initialized, so before any instance's barcodeReader field
        // calls PspBarcodeReader.create().
        System.loadLibrary("azteccodereaderandroidwrapper");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_with_camera_manager);

        cameraManager = new CameraManager(this);

        initViews();

        checkForCameraPermission();
    }

    private void initViews() {
        cameraPreviewContainer = findViewById(R.id.cameraPreviewContainer);
        previewFront = findViewById(R.id.previewFront);
        flashBtn = findViewById(R.id.flashBtn);
        zoomBtn = findViewById(R.id.zoomBtn);

        initStatusBarBackground();
        // Without hardware back and home keys the info area is padded by the navigation bar
        // height; getNavBarHeight gives 0 when that dimension is not found.
        if (!haveHardwareKeys()) {
            FrameLayout infoWrapper = findViewById(R.id.infoWrapper);
            infoWrapper.setPadding(infoWrapper.getPaddingLeft(), infoWrapper.getPaddingTop(), infoWrapper.getPaddingRight(), infoWrapper.getPaddingBottom() + getNavBarHeight());
        }

        findViewById(R.id.infoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking recognized while the about dialog is open stops workers from receiving
                // frames.
                recognized = true;
                AboutDialog aboutDialog = new AboutDialog(ScanningActivity.this) {
                    @Override
                    public void navigateToWebsite(String url) {
                        navigateToWebsiteIntent(url);
                    }
                };
                aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        recognized = false;
                        // Restarts the hand-off by giving the preview callback to the first queued
                        // worker, if any.
                        invokePreviewCallbackFromQueue();
                    }
                });
                aboutDialog.show();
            }
        });
    }

    private void navigateToWebsiteIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void initStatusBarBackground() {
        View statusBarBackground = findViewById(R.id.statusBarBackground);
        ViewGroup.LayoutParams layoutParams = statusBarBackground.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        statusBarBackground.setLayoutParams(layoutParams);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension; a missing resource yields id 0, leaving
        // the height at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private boolean haveHardwareKeys() {
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            cameraManager.setupCamera();

            View.OnClickListener focusListener = null;
            try {
                // An autofocus failure is only printed, so the rest of the setup still runs, just
                // without a tap-to-focus listener.
                focusListener = cameraManager.setupAutoFocus(CURRENT_AUTO_FOCUS_MODE);
            } catch (AutoFocusUtils.AutoFocusException e) {
                e.printStackTrace();
            }
            setupCameraView();
            if (focusListener != null) {
                cameraPreview.setOnClickListener(focusListener);
            }

            if (USE_ZOOMING_IF_SUPPORTED) {
                setupZooming();
            }

            if (USE_FLASH_IF_SUPPORTED) {
                setupFlashlight();
            }

            if (cameraManager.isFpsRangeAvailable()) {
                cameraManager.setFpsRangeMode(CURRENT_FPS_RANGE_MODE);
            }

            if (cameraManager.isVideoStabilizationSupported() &&
                    USE_STABILIZATION_IF_SUPPORTED) {
                cameraManager.setVideoStabilization(true);
            }

        } catch (Exception e) {
            // Any failure in the steps above skips the remaining setup and is shown as a snackbar
            // through showError.
            e.printStackTrace();
            showError(e);
        }
    }


    private void setupFlashlight() {
        if (cameraManager.isFlashAvailable()) {
            flashBtn.setVisibility(View.VISIBLE);
            flashBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggleFlash returns null on failure, otherwise the new state; only "off"
                    // selects the off icon, any other value shows the on icon.
                    String setFlashResult = cameraManager.toggleFlash();
                    if (setFlashResult == null) {
                        showError("Error while using flashlight!");
                    } else {
                        if (setFlashResult.equals("off")) {
                            flashBtn.setImageResource(R.drawable.flash_off_black_36dp);
                        } else {
                            flashBtn.setImageResource(R.drawable.flash_on_black_36dp);
                        }
                    }
                }
            });
        } else {
            flashBtn.setVisibility(View.GONE);
        }
    }

    private void setupZooming() {
    }

    private void setupCameraView() {
        // The preview is built on the camera opened by setupCamera earlier in onResume.
        cameraPreview = new SelfMeasuringCameraView(this, cameraManager.getCameraInstance());
        // The posted runnable runs later on the UI thread, after addView below has attached the
        // view, so workers start only once the preview exists and the overlay can copy its size.
        cameraPreview.post(new Runnable() {
            @Override
            public void run() {
                while (cameraPreview.getHeight() < 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                setupPreviewCallback();

                // previewFront is resized to cover exactly the preview area.
                ViewGroup.LayoutParams layoutParams = previewFront.getLayoutParams();
                layoutParams.height = cameraPreview.getHeight();
                layoutParams.width = cameraPreview.getWidth();
                previewFront.setLayoutParams(layoutParams);
            }
        });
        cameraPreviewContainer.addView(cameraPreview);
    }

    private void setupPreviewCallback() {
        // One callback object is shared by all workers; its synchronized methods lock that object,
        // so two workers cannot both see callbackFree as true and take the preview callback.
        RecognizingThread.IRecognisingCallback callback = new RecognizingThread.IRecognisingCallback() {
            @Override
            public synchronized void requestPreview(RecognizingThread recognizingThread) {
                // Example with two workers: A finds the callback free and takes it, B is queued;
                // when A's frame arrives, the release hands the callback to B while A decodes, and
                // A's next request queues A behind B.
                if (callbackFree && !recognized) {
                    callbackFree = false;
                    recognizingThread.performPreviewCallbackWithBuffer(cameraManager.getCameraInstance());
                } else {
                    previewQueue.add(recognizingThread);
                }
            }

            @Override
            public synchronized void onRecognizeSuccess(String result) {
                // Only the first success shows a dialog; a result from the other worker decoding
                // at the same time is dropped.
                if (!recognized) {
                    recognized = true;
                    decodingSuccess(result);
                }
            }

            // Nothing is needed here, since the worker simply loops and requests another frame.
            @Override
            public void onRecognizeFailure() {

            }

            @Override
            public void notifyPreviewCallbackReleased() {
                // Called from onPreviewFrame after the worker has cleared the preview callback, so
                // the next queued worker can be served.
                invokePreviewCallbackFromQueue();
            }
        };

        try {
            // Workers need the preview size for their frame buffers and for the reader; an
            // exception here is only printed, and threads already started keep running.
            Camera.Size size = cameraManager.getCameraInstance().getParameters().getPreviewSize();
            for (int i = 0; i < MAX_THREADS_NUMBER; i++) {
                RecognizingThread recognizingThread =
                        new RecognizingThread(barcodeReader, size.width, size.height,
                                callback);
                recognizingThreads.add(recognizingThread);
                recognizingThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokePreviewCallbackFromQueue() {
        // When the queue is empty or a result is shown, the callback is marked free instead, and a
        // later requestPreview or dialog close resumes scanning.
        if (previewQueue.size() > 0
                && !recognized) {
            callbackFree = false;
            RecognizingThread recognizingThread = previewQueue.get(0);
            // Taking from the head keeps the queue first in, first out.
            previewQueue.remove(0);
            recognizingThread.performPreviewCallbackWithBuffer(cameraManager
                    .getCameraInstance());
        } else {
            callbackFree = true;
        }
    }

    private void decodingSuccess(final String result) {
        // The result arrives on a worker thread, while the dialog has to be shown on the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                showRecognizedDialog(result);
            }
        });
    }

    private void showRecognizedDialog(final String result) {
        // Not cancelable, so only the Close button or the back key handled below closes it and
        // clears recognized.
        new AlertDialog.Builder(this)
                .setTitle("Recognized!")
                .setMessage(result)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Reacts to the key release only, so one press resumes scanning once.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            recognized = false;
                            dialog.dismiss();
                            // If callbackFree is false a worker still holds the preview callback
                            // and its frame will call invokePreviewCallbackFromQueue itself;
                            // calling it here as well would hand the callback to a second worker.
                            if (callbackFree) {
                                invokePreviewCallbackFromQueue();
                            }
                            return true;
                        }
                        return false;
                    }
                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                recognized = false;
                // Same resume rule as the back key path above.
                if (callbackFree) {
                    invokePreviewCallbackFromQueue();
                }
            }
        }).create().show();

    }

    private void checkForCameraPermission() {
        // Only asks for the permission; when it is already granted nothing happens here.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // Camera permission is not granted

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        }
    }

    public void showError(Exception e) {
        // The cause's message is preferred when there is a cause; String.valueOf turns a null
        // message into the text "null".
        Throwable cause = e.getCause();

        if (cause != null) {
            showError(String.valueOf(cause.getMessage()));
        } else {
            showError(String.valueOf(e.getMessage()));
        }
    }

    public void showError(String message){
        // The snackbar is anchored on the preview container, which initViews must have found
        // first.
        Snackbar.make(cameraPreviewContainer, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        // The preview is stopped first so no new frames reach workers while they are being
        // stopped.
        if (null != cameraManager.getCameraInstance()) {
            cameraManager.getCameraInstance().stopPreview();
        }

        closeRecognizingThreads();

        cameraManager.turnOffCamera();
        // Removing the old preview view lets onResume add a fresh one for the newly opened camera.
        cameraPreviewContainer.removeAllViews();

        super.onPause();
    }

    private void closeRecognizingThreads() {
        for (int i = 0; i < recognizingThreads.size(); i++) {
            // Each stopRecognizing sets the worker's stop flag and releases its semaphore, waking
            // a worker that waits for a frame; the threads are not joined.
            recognizingThreads.get(i).stopRecognizing();
        }
        recognizingThreads.clear();
        previewQueue.clear();
        // Clearing the queue and freeing the callback lets the workers started by the next
        // onResume take the preview callback from scratch.
        callbackFree = true;
    }
}
