package bt.signer;

import java.io.File;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;

/**
 * Checks the PDF/A points the Czech National Archive looks at first: the XMP PDF/A identification
 * (part and conformance, as in "3b") and an output intent that embeds its ICC profile.
 */
public class BTPDFA3bNationalArchiveCZValidator {

    /**
     * Returns true when every check passes; each failing check is logged and makes the result
     * false. A file that cannot be read gives false.
     */
    public static boolean validatePDF(File pdf, String norma) {
        // norma is one part digit followed by conformance letters, e.g. "3b" gives part "3" and
        // conformance "B". An empty or null norma throws here, before the try, and does not give
        // false.
        String part = norma.substring(0, 1);
        String conformance = norma.substring(1).toUpperCase();
        boolean valid = true;

        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFAIdentificationSchema idSchema = null;
            PDMetadata metadata = doc.getDocumentCatalog().getMetadata();
            if (metadata != null) {
                try (InputStream xmpStream = metadata.createInputStream()) {
                    XMPMetadata xmp = new DomXmpParser().parse(xmpStream);
                    idSchema = xmp.getPDFIdentificationSchema();
                } catch (Exception e) {
                    Debug.error("NA CR: XMP metadata cannot be parsed: " + e.getMessage());
                }
            }

            if (idSchema == null) {
                Debug.error("NA CR: no PDF/A identification in the XMP metadata of " + pdf.getName());
                valid = false;
            } else {
                // The part is compared as text against one character, so only a one-digit part can
                // match.
                if (!part.equals(String.valueOf(idSchema.getPart()))) {
                    Debug.error("NA CR: pdfaid:part is " + idSchema.getPart() + ", expected " + part);
                    valid = false;
                }
                if (!conformance.equals(idSchema.getConformance())) {
                    Debug.error("NA CR: pdfaid:conformance is " + idSchema.getConformance() + ", expected " + conformance);
                    valid = false;
                }
            }

            boolean hasProfile = false;
            // One output intent carrying a DestOutputProfile is enough; a document with no intents
            // fails.
            for (PDOutputIntent intent : doc.getDocumentCatalog().getOutputIntents()) {
                if (intent.getDestOutputIntent() != null) {
                    hasProfile = true;
                }
            }
            if (!hasProfile) {
                Debug.error("NA CR: no output intent with an embedded ICC profile in " + pdf.getName());
                valid = false;
            }
        } catch (Exception e) {
            Debug.error("NA CR: cannot read " + pdf.getName() + ": " + e.getMessage());
            return false;
        }
        return valid;
    }
}
