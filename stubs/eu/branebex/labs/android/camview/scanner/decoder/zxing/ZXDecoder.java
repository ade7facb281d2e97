// Stand-in for the QR scanner library's decoder: reads a QR code in the scan area (the centred
// part, scanAreaPercent of the width and of the height) of a picture with ZXing.
package eu.branebex.labs.android.camview.scanner.decoder.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class ZXDecoder {
    // The scan area as a part of the picture's width and height (1 = the whole picture).
    public double scanAreaPercent = 1.0;

    // The code's text, or null when no code is read.
    public String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int areaWidth = Math.max(1, Math.min(width, (int) (width * scanAreaPercent)));
        int areaHeight = Math.max(1, Math.min(height, (int) (height * scanAreaPercent)));
        int[] pixels = new int[areaWidth * areaHeight];
        bitmap.getPixels(pixels, 0, areaWidth, (width - areaWidth) / 2, (height - areaHeight) / 2, areaWidth, areaHeight);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(areaWidth, areaHeight, pixels)));
            return new QRCodeReader().decode(image, hints).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
