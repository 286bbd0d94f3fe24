/*
 * Exercises the PDF/A-3b conversion end to end on small PDFs built in a temporary directory, then
 * checks the result with PDFBox, XMPBox and BTPDFA3bNationalArchiveCZValidator. makePdf builds an
 * input with an out-of-range cm, an annotation appearance, form default resources and conflicting
 * titles. convert runs BTPDFToPDFA3bConverter with that same directory as its temporary directory,
 * which lets a test count what is left there. One test instead draws a white box with
 * RemoveImagesFromPDF on a bare document.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ICC_Profile;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BTPDFToPDFA3bConverterTest {

    /**
     * JUnit gives each test a fresh directory, so file counts in it start from zero.
     */
    @TempDir
    Path dir;

    /**
     * One page: an out-of-range cm (scale 90000, translation 20000), then a 2x2 image drawn, RGB or
     * DeviceCMYK; an annotation with an appearance stream, a form with default resources; an Info
     * title and an XMP packet claiming PDF/A-1a with another dc:title.
     */
    private File makePdf(String name, boolean cmyk) throws Exception {
        File file = dir.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // The CMYK image is built from raw bytes: 2 by 2 pixels with 4 components of 8 bits
            // each need 2*2*4 = 16 bytes.
            PDImageXObject image = cmyk
                    ? new PDImageXObject(doc, new ByteArrayInputStream(new byte[16]), null, 2, 2, 8, PDDeviceCMYK.INSTANCE)
                    : LosslessFactory.createFromImage(doc, new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.saveGraphicsState();
                // Wrapped in q and Q, so the oversized matrix changes nothing that is drawn; it
                // only gives the converter a cm to clamp.
                cs.transform(new Matrix(90000, 0, 0, 1, 0, 20000));
                cs.restoreGraphicsState();
                // drawImage writes its own q, cm, Do and Q, which is why the operator order
                // asserted later is q cm Q q cm Do Q.
                cs.drawImage(image, 100, 400, 200, 200);
            }
            PDAnnotationLink link = new PDAnnotationLink();
            link.setAppearance(new PDAppearanceDictionary());
            link.getAppearance().setNormalAppearance(new PDAppearanceStream(doc));
            page.getAnnotations().add(link);
            PDAcroForm form = new PDAcroForm(doc);
            form.setDefaultResources(new PDResources());
            doc.getDocumentCatalog().setAcroForm(form);
            // The accented Info title differs from the XMP dc:title below, so the test can see
            // which one the conversion keeps.
            doc.getDocumentInformation().setTitle("Plán stavby");

            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
            // Claiming PDF/A-1a lets the test check that part and conformance are rewritten to 3
            // and B.
            id.setPart(1);
            id.setConformance("A");
            xmp.createAndAddDublinCoreSchema().setTitle("Old title");
            xmp.createAndAddXMPBasicSchema().setCreateDate(Calendar.getInstance());
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            new XmpSerializer().serialize(xmp, packet, true);
            PDMetadata metadata = new PDMetadata(doc);
            metadata.importXMPMetadata(packet.toByteArray());
            doc.getDocumentCatalog().setMetadata(metadata);
            doc.save(file);
        }
        return file;
    }

    private File convert(File in) throws Exception {
        File out = dir.resolve("out_" + in.getName()).toFile();
        // The temporary directory is the test directory itself, so a copy left by the converter
        // would show up in a file count.
        new BTPDFToPDFA3bConverter().convertToPDFA3b(dir, in, out);
        return out;
    }

    /** Component count of the only output intent's profile. */
    private static int intentComponents(PDDocument doc) throws Exception {
        List<PDOutputIntent> intents = doc.getDocumentCatalog().getOutputIntents();
        // Exactly one intent is required, so a converter that added a second one fails here.
        assertEquals(1, intents.size());
        // The profile's component count tells RGB (3) from CMYK (4).
        return ICC_Profile.getInstance(intents.get(0).getDestOutputIntent().createInputStream()).getNumComponents();
    }

    private static PDColorSpace imageColorSpace(PDPage page) throws Exception {
        // Takes the first XObject, which is the page's only image in PDFs from makePdf.
        COSName name = page.getResources().getXObjectNames().iterator().next();
        return ((PDImageXObject) page.getResources().getXObject(name)).getColorSpace();
    }

    /** Device colour drawn with resources r takes the ICC space of their default colour space. */
    private static void assertDefaultIcc(PDResources r, COSName name, int components) throws Exception {
        // Looks up the named default colour space, such as DefaultRGB, in the given resources.
        PDColorSpace cs = r.getColorSpace(name);
        assertTrue(cs instanceof PDICCBased, cs.getName());
        assertEquals(components, cs.getNumberOfComponents());
    }

    @Test
    void rgbPdfBecomesPdfA3bThatTheArchiveCheckAccepts() throws Exception {
        // RGB input is the main case, checked on metadata, colour spaces, content stream,
        // temporary files and the archive validator.
        File in = makePdf("rgb.pdf", false);
        File out = convert(in);

        try (PDDocument doc = PDDocument.load(out)) {
            XMPMetadata xmp = new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().createInputStream());
            assertEquals(3, xmp.getPDFIdentificationSchema().getPart());
            assertEquals("B", xmp.getPDFIdentificationSchema().getConformance());
            assertEquals("Plán stavby", doc.getDocumentInformation().getTitle());
            // The dc:title now equals the Info title, not the Old title that the input's XMP
            // carried.
            assertEquals("Plán stavby", xmp.getDublinCoreSchema().getTitle());

            assertEquals(3, intentComponents(doc));
            PDColorSpace cs = imageColorSpace(doc.getPage(0));
            assertTrue(cs instanceof PDICCBased, cs.getName());
            assertEquals(3, cs.getNumberOfComponents());
            assertDefaultIcc(doc.getPage(0).getResources(), COSName.DEFAULT_RGB, 3);
            // The annotation appearance and the form default resources each have their own
            // resources, so each needs DefaultRGB as well as the page.
            assertDefaultIcc(doc.getPage(0).getAnnotations().get(0).getNormalAppearanceStream().getResources(), COSName.DEFAULT_RGB, 3);
            assertDefaultIcc(doc.getDocumentCatalog().getAcroForm().getDefaultResources(), COSName.DEFAULT_RGB, 3);

            // the first cm's operands, clamped to scale 75000 and translation 14400; the Do stays after them
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(0));
            parser.parse();
            List<Float> numbers = new ArrayList<>();
            List<String> operators = new ArrayList<>();
            for (Object token : parser.getTokens()) {
                // Only the first six numbers are kept, which are the first cm's operands; all
                // operators are kept so their order can be checked.
                if (token instanceof COSNumber && numbers.size() < 6) {
                    numbers.add(((COSNumber) token).floatValue());
                } else if (token instanceof Operator) {
                    operators.add(((Operator) token).getName());
                }
            }
            assertEquals(List.of(75000f, 0f, 0f, 1f, 0f, 14400f), numbers);
            assertEquals(List.of("q", "cm", "Q", "q", "cm", "Do", "Q"), operators);
        }
        // the temporary copy is gone
        try (var files = Files.list(dir)) {
            // Two files remain, rgb.pdf and out_rgb.pdf, so the pdfa3b_ temporary copy was
            // deleted.
            assertEquals(2, files.count());
        }

        assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(out, "3b"));
        // The input fails, since it claims PDF/A-1a and has no output intent; 2b fails on the
        // part, and 3a fails on conformance B versus A.
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(in, "3b"));
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(out, "2b"));
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(out, "3a"));
    }

    @Test
    void deviceCmykPdfGetsTheCmykProfile() throws Exception {
        // A DeviceCMYK image should switch the intent, the image and the default colour space to
        // 4-component CMYK.
        try (PDDocument doc = PDDocument.load(convert(makePdf("cmyk.pdf", true)))) {
            assertEquals(4, intentComponents(doc));
            PDColorSpace cs = imageColorSpace(doc.getPage(0));
            assertTrue(cs instanceof PDICCBased, cs.getName());
            assertEquals(4, cs.getNumberOfComponents());
            assertDefaultIcc(doc.getPage(0).getResources(), COSName.DEFAULT_CMYK, 4);
        }
    }

    @Test
    void whiteBoxOnADocumentWithABlankPageAndNoOutputIntent() throws Exception {
        File in = dir.resolve("blank.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // The second page has no resources dictionary and the document has no output intent;
            // the test expects the white-box call to succeed with both.
            doc.addPage(new PDPage()); // saved without a resources dictionary
            doc.save(in);
        }
        File out = dir.resolve("box.pdf").toFile();
        // A 120-point square at (100, 150); the result is checked on the first page, where a re
        // operator shows that a rectangle path was drawn.
        RemoveImagesFromPDF.removeImageById(in, out, 1, "", new Rectangle2D.Double(100, 150, 120, 120));
        try (PDDocument doc = PDDocument.load(out)) {
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(0));
            parser.parse();
            assertTrue(parser.getTokens().stream().anyMatch(t -> t instanceof Operator && ((Operator) t).getName().equals("re")));
        }
    }

    /**
     * Finds an image by pixel width, since the two images' resource names are not known, and fails
     * the test if none matches.
     */
    private static PDImageXObject imageOfWidth(PDDocument doc, int width) throws Exception {
        for (COSName name : doc.getPage(0).getResources().getXObjectNames()) {
            PDImageXObject image = (PDImageXObject) doc.getPage(0).getResources().getXObject(name);
            if (image.getWidth() == width) {
                return image;
            }
        }
        throw new AssertionError("no image " + width + " wide");
    }

    @Test
    void grayImageKeepsItsColourSpaceBesideAnRgbImage() throws Exception {
        File in = dir.resolve("gray.pdf").toFile();
        BufferedImage gradient = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                // Sample x*16+y gives each of the 256 pixels a distinct grey from 0 to 255, so any
                // change to the gray image's data shows in the comparison.
                gradient.getRaster().setSample(x, y, 0, x * 16 + y);
            }
        }
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, gradient), 100, 400, 160, 160);
                cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)), 300, 400, 100, 100);
            }
            doc.save(in);
        }
        int[] before;
        try (PDDocument doc = PDDocument.load(in)) {
            // The gray image's pixels as ARGB ints before conversion, to be compared after it.
            before = imageOfWidth(doc, 16).getImage().getRGB(0, 0, 16, 16, null, 0, 16);
        }
        File out = convert(in);

        try (PDDocument doc = PDDocument.load(out)) {
            PDImageXObject gray = imageOfWidth(doc, 16);
            // The gray image keeps one component, while the RGB image beside it becomes ICC-based
            // with three.
            assertEquals(1, gray.getColorSpace().getNumberOfComponents());
            assertArrayEquals(before, gray.getImage().getRGB(0, 0, 16, 16, null, 0, 16));
            PDColorSpace rgb = imageOfWidth(doc, 2).getColorSpace();
            assertTrue(rgb instanceof PDICCBased, rgb.getName());
            assertEquals(3, rgb.getNumberOfComponents());
        }
        // A document with a gray image still passes the archive check.
        assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(out, "3b"));
    }
}
