package bt.signer;

import java.io.File;
import java.nio.file.Path;

// SKELETON: replaced by the converter work (issue 3)
public class BTPDFToPDFA3bConverter {
    public void convertToPDFA3b(Path tempDir, File inputPdf, File outputPdf) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
