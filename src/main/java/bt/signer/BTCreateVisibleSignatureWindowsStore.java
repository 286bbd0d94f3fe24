package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

// SKELETON: replaced by the sign work (issue 6)
public class BTCreateVisibleSignatureWindowsStore implements SignatureInterface {
    public BTCreateVisibleSignatureWindowsStore(PrivateKey privateKey, X509Certificate[] certificateChain) {
    }
    public static boolean isFileAlreadySigned(File pdf) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
    public void setImageFile(File image) {
    }
    public void signPDF(File in, File out, int pageIndex, Rectangle2D rect, String imageId, boolean toIncludeSignature,
            String reason, String location, String contact) throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
    @Override
    public byte[] sign(InputStream content) {
        throw new UnsupportedOperationException("not yet");
    }
}
