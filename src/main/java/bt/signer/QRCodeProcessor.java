package bt.signer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

/**
 * Finds a QR code in an image with zxing and gives its text and the whole symbol's bounding box in
 * the image's pixel coordinates (top-left origin).
 */
public class QRCodeProcessor {

    /**
     * @param pureBarcode true when the image holds nothing but the symbol (zxing's PURE_BARCODE
     *                    hint); zxing then returns no finder patterns, so no box is given
     * @param angleHint   not used: zxing finds the symbol in any orientation
     */
    public QRCodeResult decodeImage(BufferedImage image, boolean pureBarcode, float angleHint) {
        QRCodeResult result = new QRCodeResult();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time to raise the chance of finding small or noisy symbols.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (pureBarcode) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        }
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
            Result decoded = new QRCodeReader().decode(bitmap, hints);
            result.qrText = decoded.getText();
            result.qrCodeRect = symbolBounds(decoded.getResultPoints());
            // A decoded text without three finder patterns, as in PURE_BARCODE mode, counts as not
            // found, and its text is dropped below.
            result.isQrCodeFound = result.qrCodeRect != null;
        } catch (ReaderException e) {
            // not found, or found but unreadable (checksum, format)
            Debug.println("No QR code decoded in the image");
        }
        // After this, text and rect are either both set or both null.
        if (!result.isQrCodeFound) {
            result.qrText = null;
            result.qrCodeRect = null;
        }
        return result;
    }

    /**
     * The finder-pattern centres lie 3.5 modules inside the symbol's edges, so their bounding box
     * widened by 3.5 modules on each side is the symbol's.
     */
    private static Rectangle symbolBounds(ResultPoint[] points) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double moduleSum = 0;
        int finders = 0;
        for (ResultPoint p : points) {
            if (p instanceof FinderPattern) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
                moduleSum += ((FinderPattern) p).getEstimatedModuleSize();
                finders++;
            }
        }
        // Fewer than three finder patterns cannot fix the symbol's corners, so no box is given.
        if (finders < 3) {
            return null;
        }
        // E.g. centres at (10,10), (90,10) and (10,90) with module size 4 give a margin of 14 and
        // a box at (-4,-4) sized 108 x 108; near an edge the box can reach past the image, even
        // below zero.
        double margin = 3.5 * moduleSum / finders;
        int left = (int) Math.round(minX - margin);
        int top = (int) Math.round(minY - margin);
        return new Rectangle(left, top, (int) Math.round(maxX + margin) - left, (int) Math.round(maxY + margin) - top);
    }
}
