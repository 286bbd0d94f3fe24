package bt.signer;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Builds PDF/A-3b identification and descriptive XMP metadata for a document and mirrors the same
 * values into its Info dictionary. The document is modified in place and is not saved here.
 */
public class BTPDFA3bMetadataHandler  {

    public void setPDFA3bMetadata(PDDocument doc) throws Exception {
        // Vytvoření XMP metadat pro PDF/A-3b
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();

        // Identifikační schéma pro PDF/A-3b
        PDFAIdentificationSchema pdfaSchema = xmp.createAndAddPDFAIdentificationSchema();
        // Part 3 and conformance "B" together declare PDF/A-3b. They must match the level the rest
        // of the pipeline targets.
        pdfaSchema.setPart(3);            // PDF/A-3
        pdfaSchema.setConformance("B");   // Conformance level B

        // Získání existujících metadat z dokumentu
        PDDocumentInformation originalInfo = doc.getDocumentInformation();

        // Kontrola a doplnění výchozích hodnot, pokud chybí nebo jsou prázdné
        setMetadataDefaults(originalInfo);

        // Všechny metadatové hodnoty jsou sanitizovány a oříznuty na maxLength
        String originalTitle = sanitizeMetadataField(originalInfo.getTitle(), 255);
        // Each field is stripped of characters not allowed in XML 1.0 and cut to at most 255
        // UTF-16 chars. Raw Info strings could otherwise make the serialized XMP invalid.
        String originalAuthor = sanitizeMetadataField(originalInfo.getAuthor(), 255);
        String originalSubject = sanitizeMetadataField(originalInfo.getSubject(), 255);
        String originalKeywords = sanitizeMetadataField(originalInfo.getKeywords(), 255);
        String originalProducer = sanitizeMetadataField(originalInfo.getProducer(), 255);
        String originalCreatorTool = sanitizeMetadataField(originalInfo.getCreator(), 255);


        // Kontrola a doplnění výchozích hodnot, pokud chybí nebo jsou prázdné
        originalTitle = originalTitle.isEmpty() ? "Provadeci dokumentace" : originalTitle;
        // These fallbacks apply only if sanitizing removed every character, e.g. a title made only
        // of control characters. setMetadataDefaults already fills null or empty fields.
        originalAuthor = originalAuthor.isEmpty() ? "Example Author" : originalAuthor;
        originalSubject = originalSubject.isEmpty() ? "Examplesoft " : originalSubject;
        originalKeywords = originalKeywords.isEmpty() ? "povoleni" : originalKeywords;
        originalProducer = originalProducer.isEmpty() ? "Examplesoft" : originalProducer;
        originalCreatorTool = originalCreatorTool.isEmpty() ? "Examplesoft app" : originalCreatorTool;

        // Kontrola a doplnění dat vytvoření a modifikace, pokud chybí
        Calendar originalCreationDate = originalInfo.getCreationDate() != null ?
                originalInfo.getCreationDate() : Calendar.getInstance();
        // The current time is used only when the Info dictionary has no date. setMetadataDefaults
        // has already filled these, so normally the existing dates are kept.
        Calendar originalModificationDate = originalInfo.getModificationDate() != null ?
                originalInfo.getModificationDate() : Calendar.getInstance();

        // Dublin Core schéma (dc:)
        DublinCoreSchema dcSchema = xmp.createAndAddDublinCoreSchema();
        // dc:title, dc:creator and dc:description carry the same text as Title, Author and Subject
        // in the Info dictionary. PDF/A expects the XMP and Info values to agree.
        dcSchema.setTitle(originalTitle);
        dcSchema.addCreator(originalAuthor);
        dcSchema.setDescription(originalSubject);

        // XMP Basic schéma (xmp:)
        XMPBasicSchema xmpBasicSchema = xmp.createAndAddXMPBasicSchema();
        // xmp:CreateDate and xmp:ModifyDate use the same Calendar objects later written to the
        // Info dictionary, so both places hold identical dates.
        xmpBasicSchema.setCreateDate(originalCreationDate);
        xmpBasicSchema.setModifyDate(originalModificationDate);
        xmpBasicSchema.setCreatorTool(originalCreatorTool);

        // Adobe PDF schéma (pdf:)
        AdobePDFSchema pdfSchema = xmp.createAndAddAdobePDFSchema();
        // pdf:Producer and pdf:Keywords mirror the Info entries Producer and Keywords, which are
        // set to the same strings at the end of this method.
        pdfSchema.setProducer(originalProducer);
        pdfSchema.setKeywords(originalKeywords);
        pdfSchema.setPDFVersion("1.7");

        // Serializace metadata do XML formátu
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmpSerializer serializer = new XmpSerializer();
        // The third argument asks the serializer to wrap the packet in an xpacket header and
        // trailer.
        serializer.serialize(xmp, baos, true);

        // Vytvoření objektu PDMetadata a zápis metadat do dokumentu
        PDMetadata metadata = new PDMetadata(doc);
        // The serialized bytes become the content of a new metadata stream that belongs to this
        // document.
        metadata.importXMPMetadata(baos.toByteArray());

        // Nastavení metadata k dokumentu
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        catalog.setMetadata(metadata);

        // Ujistěte se, že metadata se správně zapíší do katalogu
        COSDictionary catalogDict = catalog.getCOSObject();
        // This writes the /Metadata entry directly only if setMetadata left it absent, so the
        // catalog is guaranteed to reference the stream.
        if (!catalogDict.containsKey(COSName.METADATA)) {
            catalogDict.setItem(COSName.METADATA, metadata);
        }

        // Nastavení dalších metadat dokumentu
        catalog.setLanguage("en-US");
        PDMarkInfo markInfo = new PDMarkInfo();
        // MarkInfo is present but Marked is false, so the document does not claim to be tagged.
        // That matches conformance level B, which does not require a structure tree.
        markInfo.setMarked(false);
        catalog.setMarkInfo(markInfo);

        // Aktualizace informací o dokumentu s bezpečnou kontrolou
        PDDocumentInformation info = doc.getDocumentInformation();
        // This writes to the same Info dictionary that was read above. XMP and Info now end with
        // the same final strings and dates.
        info.setAuthor(originalAuthor); // originalAuthor je sanitovaný
        info.setCreationDate(originalCreationDate);
        info.setModificationDate(originalModificationDate);
        info.setTitle(originalTitle.isEmpty() ? "Untitled" : originalTitle); // originalTitle s fallback
        info.setProducer(originalProducer);
        info.setKeywords(originalKeywords);
        info.setSubject(originalSubject);
        info.setCreator(originalCreatorTool);
    }

    /**
     * Replaces every null or empty standard Info entry with a fixed placeholder and sanitizes the
     * non-empty ones in place. After this call Title, Author, Subject, Keywords, Producer, Creator
     * and both dates are all non-null.
     */
    private void setMetadataDefaults(PDDocumentInformation info) {
        // Nastavení výchozích hodnot pro povinné metadatové položky
        String title = info.getTitle();
        if (title == null || title.isEmpty()) {
            info.setTitle("Untitled Document");
        } else {
            info.setTitle(sanitizeMetadataField(title, 255));
        }

        String author = info.getAuthor();
        if (author == null || author.isEmpty()) {
            info.setAuthor("Unknown Author");
        } else {
            info.setAuthor(sanitizeMetadataField(author, 255));
        }

        String subject = info.getSubject();
        if (subject == null || subject.isEmpty()) {
            info.setSubject("No Subject Provided");
        } else {
            info.setSubject(sanitizeMetadataField(subject, 255));
        }

        String keywords = info.getKeywords();
        if (keywords == null || keywords.isEmpty()) {
            info.setKeywords("No Keywords");
        } else {
            info.setKeywords(sanitizeMetadataField(keywords, 255));
        }

        String producer = info.getProducer();
        if (producer == null || producer.isEmpty()) {
            info.setProducer("Unknown Producer");
        } else {
            info.setProducer(sanitizeMetadataField(producer, 255));
        }

        // Nastavení dat vytvoření a modifikace, pokud chybí
        Calendar creationDate = info.getCreationDate() != null ?
                info.getCreationDate() : Calendar.getInstance();
        // The date is written back even when it was already present, which leaves an existing date
        // unchanged.
        info.setCreationDate(creationDate);

        Calendar modificationDate = info.getModificationDate() != null ?
                info.getModificationDate() : Calendar.getInstance();
        info.setModificationDate(modificationDate);

        // Nastavení CreatorTool, pokud chybí
        String creatorTool = info.getCreator();
        if (creatorTool == null || creatorTool.isEmpty()) {
            info.setCreator("Unknown Creator Tool");
        } else {
            info.setCreator(sanitizeMetadataField(creatorTool, 255));
        }
    }

    /**
     * Returns "" for null or empty input and never returns null, so callers can call isEmpty()
     * without a null check. The result has at most maxLength UTF-16 chars.
     */
    private String sanitizeMetadataField(String input, int maxLength) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        // Odstraňte nevalidní XML znaky
        String sanitized = stripInvalidXMLCharacters(input);
        // Ořízněte řetězec na maxLength
        if (sanitized.length() > maxLength) {
            // The cut counts UTF-16 chars, not code points. A supplementary character that
            // straddles position maxLength can be split and leave a lone high surrogate at the
            // end.
            sanitized = sanitized.substring(0, maxLength);
        }
        return sanitized;
    }

    /**
     * Removes invalid XML 1.0 characters from the input String.
     *
     * XML 1.0 specification allows:
     * #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     *
     * @param input The input String.
     * @return A new String with invalid characters removed.
     */
    private static String stripInvalidXMLCharacters(String input) {
        // Null and empty input are returned unchanged. Only sanitizeMetadataField calls this, and
        // it has already filtered both out.
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder out = new StringBuilder(); // Used to hold the output.
        for (int i = 0; i < input.length(); ) {
            // The loop walks by code point, so a valid surrogate pair counts as one value at or
            // above 0x10000 and is kept. A lone surrogate, 0xD800–0xDFFF, fails every range and is
            // dropped.
            int codePoint = input.codePointAt(i);
            i += Character.charCount(codePoint);

            // Check if the code point is valid
            if (codePoint == 0x9 ||
                    codePoint == 0xA ||
                    codePoint == 0xD ||
                    (codePoint >= 0x20 && codePoint <= 0xD7FF) ||
                    (codePoint >= 0xE000 && codePoint <= 0xFFFD) ||
                    (codePoint >= 0x10000 && codePoint <= 0x10FFFF)) {
                out.appendCodePoint(codePoint);
            }
            // Else, skip the invalid character
        }
        return out.toString();
    }

}
