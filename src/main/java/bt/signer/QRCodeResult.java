package bt.signer;

import java.awt.Rectangle;

/**
 * Result of a QR code detection in one image: its text and the symbol's bounding box in the
 * image's pixel coordinates (top-left origin).
 */
public class QRCodeResult {
    public String qrText;
    public Rectangle qrCodeRect;
    /**
     * QRCodeProcessor sets this only when qrCodeRect is non-null.
     */
    public boolean isQrCodeFound;
}
