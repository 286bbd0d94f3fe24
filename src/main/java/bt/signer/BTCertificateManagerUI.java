package bt.signer;

// SKELETON: replaced by the sign work (issue 6)
public class BTCertificateManagerUI {
    public static BTSignatureCertificate selectCertificateFromUI() throws Exception {
        throw new UnsupportedOperationException("not yet");
    }
}
