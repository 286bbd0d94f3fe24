package bt.signer;

import java.io.File;

// SKELETON: replaced by the converter work (issue 3)
public class BTPDFA3bNationalArchiveCZValidator {
    public static boolean validatePDF(File pdf, String norma) {
        throw new UnsupportedOperationException("not yet");
    }
}
