package bt.signer;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Opens a PDF from a path, clamps out-of-range cm matrices in page content, checks and optionally
 * rebuilds the XMP packet, and removes its Dublin Core schema. With correction enabled it
 * overwrites the same file. One instance is meant for a single validateAndCorrect call.
 */
public class BTPDFA3bMetadataValidator {

    private String filePath;
    private PDDocument document;
    private XMPMetadata xmpMetadata;
    private PDDocumentInformation docInfo;
    private boolean correctionEnabled;

    public BTPDFA3bMetadataValidator(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Hlavní metoda pro validaci a opravu PDF/A-3b metadat.
     * @param enableCorrection Pokud true, oprava chyb je povolena.
     * @throws IOException Pokud dojde k I/O chybě během zpracování.
     * @throws BadFieldValueException Pokud jsou XMP metadata nevalidní.
     */
    public void validateAndCorrect(boolean enableCorrection) throws IOException, BadFieldValueException {
        // Matrix clamping in inspectMatrices and Dublin Core removal change the in-memory document
        // whatever this flag says. The flag only controls default-metadata creation and saving.
        this.correctionEnabled = enableCorrection;

        // Načtení dokumentu
        loadDocument();
        try {
            // This runs before the metadata steps. Page content is rewritten in memory here, and
            // those changes reach disk only through saveDocument.
            inspectMatrices(document);
            // Validace a oprava XMP metadat
            validateXMPMetadata();

            // Odstranění Dublin Core schématu
            removeDublinCoreSchema();

            // Validace povinných polí
            validateMandatoryFields();

            // Uložení opraveného dokumentu (pokud je povoleno)
            if (correctionEnabled) {
                // The original file path is overwritten, so the input is replaced by the corrected
                // output.
                saveDocument();
            }
        } finally {
            // Zavření dokumentu, also when a step above fails
            closeDocument();
        }
    }


    /**
     * Scans every page's content stream for "cm" operators, clamps their six operands to fixed
     * limits, and re-encodes a page only if something changed. Throws IllegalArgumentException on
     * a null document. The result is always true.
     */
    public boolean inspectMatrices(PDDocument document) throws IOException {
        if (document == null) {
            throw new IllegalArgumentException("Document cannot be null");
        }

        List<String> allIssues = new ArrayList<>();
        Map<Integer, List<String>> pageIssues = new HashMap<>();
        int totalModifications = 0;
        boolean foundIssues = false;

        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            // Each page's content starts outside a text block, whatever the page before left open.
            boolean inTextBlock = false;
            Stack<AffineTransform> textMatrixStack = new Stack<>();
            PDPage page = document.getPage(pageIndex);
            List<String> currentPageIssues = new ArrayList<>();
            boolean pageModified = false;

            // This parses the page's content stream tokens into memory. Only pages with at least
            // one clamped matrix get new contents.
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            List<Object> tokens = parser.getTokens();
            List<Object> newTokens = new ArrayList<>();

            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);

                if (token instanceof Operator) {
                    Operator operator = (Operator) token;
                    String operatorName = operator.getName();

                    if ("BT".equals(operatorName)) {
                        inTextBlock = true;
                        textMatrixStack.push(new AffineTransform());
                    } else if ("ET".equals(operatorName)) {
                        inTextBlock = false;
                        if (!textMatrixStack.isEmpty()) {
                            textMatrixStack.pop();
                        }
                    }

                    // "cm" takes six numeric operands that directly precede it. The index check
                    // keeps tokens.get(i - 6 + j) from going negative, and a non-number among them
                    // leaves the operator untouched.
                    if ("cm".equals(operatorName) && i >= 6) {
                        float[] matrix = new float[6];
                        boolean validMatrix = true;

                        for (int j = 0; j < 6; j++) {
                            Object num = tokens.get(i - 6 + j);
                            if (!(num instanceof COSNumber)) {
                                validMatrix = false;
                                break;
                            }
                            matrix[j] = ((COSNumber) num).floatValue();
                        }

                        if (validMatrix) {
                            boolean modified = false;
                            String originalValues = String.format("[%.2f, %.2f, %.2f, %.2f, %.2f, %.2f]",
                                    matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);

                            // Inside BT/ET a cm matrix is checked on all six components against
                            // 32767. Outside text blocks only scale and translation are checked,
                            // with different limits.
                            if (inTextBlock) {
                                modified = processTextMatrix(matrix, currentPageIssues);
                            } else {
                                modified = processGraphicsMatrix(matrix, currentPageIssues);
                            }

                            if (modified) {
                                pageModified = true;
                                totalModifications++;

                                // Operandy operátoru cm jsou posledních šest tokenů v newTokens
                                for (int j = 0; j < 6; j++) {
                                    // The operator token is appended to newTokens only after this
                                    // block. At this point its six operands are therefore the last
                                    // six entries, and the rewrite needs no search.
                                    newTokens.set(newTokens.size() - 6 + j, new COSFloat(matrix[j]));
                                }

                                String newValues = String.format("[%.2f, %.2f, %.2f, %.2f, %.2f, %.2f]",
                                        matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);

                                currentPageIssues.add(String.format("Matrix modified from %s to %s",
                                        originalValues, newValues));
                            }
                        }
                    }
                }

                // Every token is copied, including unmodified operators, so an unchanged page
                // re-encodes to the same token sequence.
                newTokens.add(token);
            }

            if (pageModified) {
                PDStream newContents = new PDStream(document);
                try (OutputStream out = newContents.createOutputStream()) {
                    ContentStreamWriter writer = new ContentStreamWriter(out);
                    writer.writeTokens(newTokens);
                }
                // The page receives a single new content stream that replaces any array of streams
                // it had before.
                page.setContents(newContents);
            }

            if (!currentPageIssues.isEmpty()) {
                pageIssues.put(pageIndex + 1, currentPageIssues);
                allIssues.addAll(currentPageIssues);
                foundIssues = true;
            }
        }

        return true; // Always return true as we've fixed any issues
    }



    /**
     * 32767 is the largest value of a signed 16-bit integer.
     */
    private static final float RANGE_LIMIT = 32767.0f;

    private boolean processTextMatrix(float[] matrix, List<String> issues) {
        boolean modified = false;

        // Kontrola a oprava všech komponent matice
        for (int i = 0; i < 6; i++) {
            if (Math.abs(matrix[i]) > RANGE_LIMIT) {
                float original = matrix[i];
                // The value is clamped and keeps its sign: -40000 becomes -32767, and 50000
                // becomes 32767. Values at exactly the limit are kept.
                matrix[i] = Math.signum(matrix[i]) * RANGE_LIMIT;
                issues.add(String.format("Text matrix component %d exceeded limit: %f -> %f",
                        i, original, matrix[i]));
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Only the scale diagonal (0, 3) and the translation (4, 5) are limited. The shear/rotation
     * terms (1, 2) pass through unchanged.
     */
    private boolean processGraphicsMatrix(float[] matrix, List<String> issues) {
        boolean modified = false;

        // Kontrola a oprava pro scaling (matrix[0], matrix[3])
        float SCALE_LIMIT = 75000f;

        // Kontrola a oprava scaling komponent
        for (int i : new int[]{0, 3}) {
            if (Math.abs(matrix[i]) > SCALE_LIMIT) {
                float original = matrix[i];
                // For example, a scale of 80000 becomes 75000, and -90000 becomes -75000.
                matrix[i] = Math.signum(matrix[i]) * SCALE_LIMIT;
                issues.add(String.format("Graphics scaling component exceeded limit: %f -> %f", original, matrix[i]));
                modified = true;
            }
        }

        // Kontrola a oprava pro translation (matrix[4], matrix[5])
        float TRANSLATION_LIMIT = 14400f;

        // Kontrola a oprava translation komponent
        for (int i : new int[]{4, 5}) {
            if (Math.abs(matrix[i]) > TRANSLATION_LIMIT) {
                float original = matrix[i];
                // For example, a translation of 20000 becomes 14400 and -15000 becomes -14400. The
                // remaining terms are unaffected.
                matrix[i] = Math.signum(matrix[i]) * TRANSLATION_LIMIT;
                issues.add(String.format("Graphics translation component exceeded limit: %f -> %f", original, matrix[i]));
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Načte PDF dokument ze zadaného souboru.
     * @throws IOException Pokud dojde k chybě při načítání dokumentu.
     */
    private void loadDocument() throws IOException {
        File file = new File(filePath);
        // The document stays open until closeDocument. Every later step works on this one
        // in-memory instance.
        document = PDDocument.load(file);
        docInfo = document.getDocumentInformation();
    }

    /**
     * Validuje XMP metadata dokumentu.
     * Pokud neprojdou validací, pokusí se je opravit.
     * @throws IOException Pokud dojde k chybě při zpracování metadat.
     */
    private void validateXMPMetadata() throws IOException {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();

        if (metadata == null) {
            reportError("XMP metadata is missing.");
            if (correctionEnabled) {
                createDefaultXMPMetadata();
            }
            // When there is no metadata stream, xmpMetadata stays null unless correction creates a
            // default. Later steps then skip their XMP checks.
            return;
        }

        try (InputStream xmpStream = metadata.createInputStream()) {
            // Převod InputStream na byte array pro kompatibilitu
            byte[] xmpBytes = readAllBytes(xmpStream);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xmpBytes);

            DomXmpParser xmpParser = new DomXmpParser();
            xmpMetadata = xmpParser.parse(byteArrayInputStream);
        } catch (Exception e) {
            // Any parse failure is reported rather than thrown. With correction enabled the stream
            // is then replaced by a freshly built packet.
            reportError("Malformed XMP metadata: " + e.getMessage());
            if (correctionEnabled) {
                createDefaultXMPMetadata();
            }
        }
    }


    private void removeDublinCoreSchema() throws IOException {
        if (xmpMetadata != null) {
            DublinCoreSchema dcSchema = xmpMetadata.getDublinCoreSchema();
            if (dcSchema != null) {
                // This step runs even when correction is disabled. The reserialized packet goes
                // into the document's metadata stream, but it reaches disk only if the document is
                // saved.
                xmpMetadata.removeSchema(dcSchema);
                reportInfo("Dublin Core schema has been removed.");
                serializeXMPMetadata();
            }
        }
    }

    /**
     * Vytvoří nová výchozí XMP metadata pro dokument.
     * @throws IOException Pokud dojde k chybě při zápisu dat.
     */
    private void createDefaultXMPMetadata() throws IOException {
        // An already parsed packet is reused. Otherwise an empty one is created, which gets the
        // identification schema later in validateMandatoryFields.
        if (xmpMetadata == null) {
            xmpMetadata = XMPMetadata.createXMPMetadata();
        }

        PDMetadata metadata = new PDMetadata(document);
        // The new empty stream must be attached to the catalog first, because serializeXMPMetadata
        // writes to whatever stream the catalog currently holds.
        document.getDocumentCatalog().setMetadata(metadata);
        serializeXMPMetadata();
        reportCorrection("Created default XMP metadata.");
    }

    /**
     * Pomocná metoda pro čtení všech bajtů z InputStream.
     * @param inputStream InputStream, ze kterého se mají bajty číst.
     * @return Pole bajtů obsahující všechna data z InputStream.
     * @throws IOException Pokud dojde k chybě při čtení.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;

        // The loop ends only at end of stream (-1). Any short read simply appends fewer bytes.
        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Serializuje aktuální XMP metadata zpět do dokumentu.
     * @throws IOException Pokud dojde k chybě při zápisu dat.
     */
    private void serializeXMPMetadata() throws IOException {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        // This overwrites the catalog's current metadata stream with the in-memory packet. It
        // assumes the catalog has a metadata stream, which the callers ensure by calling it only
        // after a packet was parsed from one or a new stream was attached.
        try (OutputStream os = metadata.createOutputStream()) {
            XmpSerializer serializer = new XmpSerializer();
            serializer.serialize(xmpMetadata, os, true);
        } catch (TransformerException e) {
            reportError("Failed to serialize XMP metadata: " + e.getMessage());
        }
    }

    /**
     * Validuje povinná pole (PDF/A Identification Schema).
     * @throws IOException Pokud dojde k chybě při zpracování.
     * @throws BadFieldValueException Pokud je hodnota pole nevalidní.
     */
    private void validateMandatoryFields() throws IOException, BadFieldValueException {
        // Bez oprav mohou XMP metadata chybět; chyba již byla nahlášena
        if (xmpMetadata == null) {
            return;
        }
        // Kontrola PDF/A Identification Schema
        PDFAIdentificationSchema idSchema = xmpMetadata.getPDFIdentificationSchema();
        if (idSchema == null) {
            reportError("PDF/A Identification Schema is missing.");
            if (correctionEnabled) {
                // Part 3 and conformance B declare PDF/A-3b. These values must match the ones
                // BTPDFA3bMetadataHandler writes.
                idSchema = xmpMetadata.createAndAddPFAIdentificationSchema();
                idSchema.setPart(3);
                idSchema.setConformance("B");
                serializeXMPMetadata();
                reportCorrection("Set default PDF/A Identification Schema.");
            }
        }
    }

    /**
     * Uloží opravený PDF dokument.
     * @throws IOException Pokud dojde k chybě při zápisu dokumentu.
     */
    private void saveDocument() throws IOException {
        // Saving to the path the document was loaded from replaces the input file.
        document.save(filePath);
        reportInfo("Document saved as: " + filePath);
    }

    /**
     * Zavře PDF dokument a uvolní prostředky.
     * @throws IOException Pokud dojde k chybě při zavírání.
     */
    private void closeDocument() throws IOException {
        if (document != null) {
            document.close();
        }
    }

    /**
     * Reportuje chybu do debug výstupu.
     * @param message Zpráva chyby.
     */
    private void reportError(String message) {
        Debug.error("Validation Error: " + message);
    }

    /**
     * Reportuje opravu do debug výstupu.
     * @param message Zpráva opravy.
     */
    private void reportCorrection(String message) {
        Debug.println("Correction Applied: " + message);
    }

    /**
     * Reportuje informaci do debug výstupu.
     * @param message Zpráva informace.
     */
    private void reportInfo(String message) {
        Debug.println("Info: " + message);
    }

    /**
     * Hlavní metoda pro spuštění validace a opravy PDF/A-3b metadat.
     * @param args Příkazová řádka argumenty (nepoužívají se).
     */
    public static void main(String[] args) {


            // Each file gets its own validator instance because the class holds per-document
            // state. An exception on the first file does not stop the second.
            String pdfFilePath = "output_rez.pdf"; // Cesta k PDF souboru k validaci
            BTPDFA3bMetadataValidator validator = new BTPDFA3bMetadataValidator(pdfFilePath);
            try {
                // Nastavení:
                // - true: Povolit opravu nalezených chyb
                // - false: Pouze validovat (bez oprav)
                validator.validateAndCorrect(true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (BadFieldValueException e) {
                e.printStackTrace();
            }


            String pdfFilePath2 = "input_rez.pdf"; // Cesta k PDF souboru k validaci
            BTPDFA3bMetadataValidator validator2 = new BTPDFA3bMetadataValidator(pdfFilePath2);
            try {
                // Nastavení:
                // - true: Povolit opravu nalezených chyb
                // - false: Pouze validovat (bez oprav)
                validator2.validateAndCorrect(true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (BadFieldValueException e) {
                e.printStackTrace();
            }



    }



}
