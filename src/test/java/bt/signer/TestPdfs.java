package bt.signer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Test documents made at run time. */
final class TestPdfs {

    /** The QR symbol of text, no quiet zone, pixelsPerModule pixels per module, black on white. */
    static BufferedImage qrImage(String text, int pixelsPerModule) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int n = m.getWidth() * pixelsPerModule;
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                img.getRaster().setSample(x, y, 0, m.get(x / pixelsPerModule, y / pixelsPerModule) ? 0 : 255);
            }
        }
        return img;
    }

    /**
     * Writes to out a one-page A4 PDF (595 x 842 points) with the QR symbol of text (no quiet zone,
     * so the symbol is the whole image) drawn as a size x size square whose top-left corner is x
     * points from the left and yFromTop points down from the top of the page.
     */
    static File qrPdf(File out, String text, float x, float yFromTop, float size) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, qrImage(text, 8)), x,
                        page.getMediaBox().getHeight() - yFromTop - size, size, size);
            }
            doc.save(out);
        }
        return out;
    }
}
