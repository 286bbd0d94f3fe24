package bt.signer;

import java.io.File;
import java.io.IOException;
import java.security.Security;

import org.apache.pdfbox.examples.signature.validation.AddValidationInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Adds the long-term validation data (a DSS with the certificates and the OCSP/CRL answers
 * fetched for them) to a signed PDF.
 */
public class BTAddValidationInformationLT {

    /**
     * Writes to out a copy of in with the validation data added; once added, the BC provider stays
     * registered for the rest of the process.
     */
    public void validateSignature(File in, File out) throws IOException {
        // The validation code asks for the "BC" provider, which a Windows store signature never registered
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        new AddValidationInformation().validateSignature(in, out);
    }
}
