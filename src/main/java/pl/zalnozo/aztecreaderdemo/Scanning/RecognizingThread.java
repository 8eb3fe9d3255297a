package pl.zalnozo.aztecreaderdemo.Scanning;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.concurrent.Semaphore;

import pl.zalnozo.pspbarcodereader.PspBarcodeReader;

/**
 * Worker that repeatedly asks for one preview frame, waits until the camera has filled its buffer,
 * then decodes it. Several instances share one camera, so the callback decides whose turn it is.
 */
public class RecognizingThread extends Thread implements Camera.PreviewCallback {
    public interface IRecognisingCallback {
        void requestPreview(RecognizingThread recognizingThread);

        void onRecognizeSuccess(String result);

        void onRecognizeFailure();

        void notifyPreviewCallbackReleased();
    }

    private final PspBarcodeReader barcodeReader;
    private final int height;
    private final int width;
    private final IRecognisingCallback callback;
    private byte[] data;
    private Semaphore semaphore;
    private boolean shouldStop = false;

    public RecognizingThread(PspBarcodeReader barcodeReader, int width, int height,
                             IRecognisingCallback callback) {
        this.barcodeReader = barcodeReader;
        this.width = width;
        this.height = height;
        this.callback = callback;
        this.semaphore = new Semaphore(0);
    }

    /**
     * Selects preview frames and checks if it is possible to decode them
     */
    @Override
    public void run() {
        while (!shouldStop) {
            // The callback either starts a preview into this thread's buffer now or queues the
            // thread. Either way, the semaphore is released only by onPreviewFrame or
            // stopRecognizing.
            callback.requestPreview(this);

            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }

            // stopRecognizing releases the semaphore to wake a waiting thread, so the flag is
            // rechecked here before decoding a buffer that may not have been filled.
            if (shouldStop) {
                break;
            }

            // width and height must match the preview size the buffer was sized from.
            String result = barcodeReader.recognize(data, width, height);

            // Null and empty results both count as failure.
            if (result != null && result.length() > 0) {
                callback.onRecognizeSuccess(result);
            } else {
                callback.onRecognizeFailure();
            }
        }
    }

    public void performPreviewCallbackWithBuffer(Camera camera) {
        // The buffer is allocated once and reused for every frame. Example: a 640x480 NV21 preview
        // (12 bits, so 1.5 bytes per pixel) gives ceil(640*480*1.5*1.2) = 552960 bytes.
        if (data == null) {
            float bytesPerPixel = ImageFormat
                    .getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8f;
            data = new byte[(int) Math.ceil(width * height * bytesPerPixel
                    * 1.2f)];
        }

        camera.addCallbackBuffer(data);
        camera.setPreviewCallbackWithBuffer(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Detach this thread from the preview before handing the camera to the next queued thread.
        // The frame arrives in the array added by addCallbackBuffer, which run() reads through the
        // field.
        camera.setPreviewCallback(null);
        callback.notifyPreviewCallbackReleased();
        semaphore.release();
    }

    public void stopRecognizing() {
        // The release wakes a thread blocked in acquire so it sees the flag and exits.
        shouldStop = true;
        semaphore.release();
    }
}
