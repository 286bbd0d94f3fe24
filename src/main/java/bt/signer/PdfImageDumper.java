package bt.signer;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;

// SKELETON: replaced by the qrdetect work (issue 4)
public class PdfImageDumper {
    public PdfImageDumper(PdfImageProcessor processor) {
    }

    public List<PdfImageProcessor.ImageDataDump> getImages(String pdfPath, Path tempDir) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }

    public JSONArray getImagesAsArray(List<PdfImageProcessor.ImageDataDump> dumps, String inputPdfPath) {
        throw new UnsupportedOperationException("not yet");
    }
}
