/*
 * Stand-in for the maker's native Aztec reader, which can't be had here: it hands the decoding to
 * ZXing's AztecReader.
 */
package pl.zalnozo.pspbarcodereader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;

public class PspBarcodeReader {
    public static PspBarcodeReader create() {
        return new PspBarcodeReader();
    }

    /**
     * Decodes an NV21 frame through its luminance plane. Returns null when no code is read.
     */
    public String recognize(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
