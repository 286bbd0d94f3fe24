package bt.signer;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.pdfbox.examples.signature.CreateEmbeddedTimeStamp;

/**
 * Embeds an RFC 3161 time stamp from the TSA into the last signature of a signed PDF, as an
 * unsigned attribute of its signer.
 */
public class BTEmbedTimeStamp {

    private final String tsaUrl;
    private final String tsaUsername;
    private final String tsaPassword;

    public BTEmbedTimeStamp(String tsaUrl, String tsaUsername, String tsaPassword) {
        this.tsaUrl = tsaUrl;
        this.tsaUsername = tsaUsername;
        this.tsaPassword = tsaPassword;
    }

    /**
     * Writes outPdf; signedPdf must already hold the signature that gets the time stamp.
     */
    public void embedTimeStamp(File signedPdf, File outPdf) throws IOException {
        // The TSA client takes no credentials, so they reach the TSA as HTTP Basic authentication
        if (tsaUsername != null && !tsaUsername.isEmpty()) {
            // setDefault is process-wide, so it stays in force for later HTTP requests of any
            // kind; a null password is sent as an empty one.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(tsaUsername, tsaPassword == null ? new char[0] : tsaPassword.toCharArray());
                }
            });
        }
        Debug.println("Embedding time stamp from TSA: " + tsaUrl);
        new CreateEmbeddedTimeStamp(tsaUrl).embedTimeStamp(signedPdf, outPdf);
    }
}
