package bt.signer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Converts a PDF to PDF/A-3b: clamps matrices and repairs the XMP packet on a temporary copy, sets
 * the output intent and ICC colour spaces, then writes the PDF/A-3b metadata. Page content keeps
 * its order of image Do operators.
 */
public class BTPDFToPDFA3bConverter {

    /**
     * inputPdf is never modified, and the work copy in tempDir is deleted even when a step throws;
     * outputPdf is written only after every step has run.
     */
    public void convertToPDFA3b(Path tempDir, File inputPdf, File outputPdf) throws Exception {
        Path tempPdf = Files.createTempFile(tempDir, "pdfa3b_", ".pdf");
        try {
            Files.copy(inputPdf.toPath(), tempPdf, StandardCopyOption.REPLACE_EXISTING);
            // Runs before the metadata handler, whose Dublin Core values this step would remove
            new BTPDFA3bMetadataValidator(tempPdf.toString()).validateAndCorrect(true);

            try (PDDocument doc = PDDocument.load(tempPdf.toFile())) {
                BTPDFA3bIntentHandler intentHandler = new BTPDFA3bIntentHandler();
                // One flag for the whole document decides the output intent, the default colour
                // space and the profile given to each image.
                boolean isCmyk = intentHandler.usesDeviceCMYK(doc);
                Debug.println("PDF/A-3b conversion, CMYK document: " + isCmyk);

                intentHandler.setOutputIntent(doc, isCmyk);
                if (isCmyk) {
                    intentHandler.setDefaultCMYKColorSpace(doc);
                } else {
                    intentHandler.setDefaultRGBColorSpace(doc);
                }

                for (PDPage page : doc.getPages()) {
                    PDResources resources = page.getResources();
                    if (resources == null) {
                        continue;
                    }
                    // Only XObjects named in a page's own resources are visited; images inside
                    // form XObjects are not reached.
                    for (COSName name : resources.getXObjectNames()) {
                        PDXObject xObject = resources.getXObject(name);
                        if (xObject instanceof PDImageXObject) {
                            BTPDFA3bIntentHandler.embedICCProfileForImage(doc, (PDImageXObject) xObject, isCmyk);
                        }
                    }
                }

                new BTPDFA3bMetadataHandler().setPDFA3bMetadata(doc);
                doc.save(outputPdf);
            }
        } finally {
            Files.deleteIfExists(tempPdf);
        }
    }
}
