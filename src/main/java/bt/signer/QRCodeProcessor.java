package bt.signer;

import java.awt.image.BufferedImage;

// SKELETON: replaced by the qrdetect work (issue 4)
public class QRCodeProcessor {
    public QRCodeResult decodeImage(BufferedImage image, boolean pureBarcode, float angleHint) {
        throw new UnsupportedOperationException("not yet");
    }
}
