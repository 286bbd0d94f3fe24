/*
 * Tests finding QR codes in PDFs and removing the images that hold them. The qrdetect task runs
 * Main in its own JVM, and its result is read from the one results line on standard error.
 * QRCodeProcessor, PdfImageDumper and RemoveImagesFromPDF are called in this JVM on PDFs built
 * here from raw content streams, so every placement matrix is known. Each found imageId and rect
 * is checked by passing it back to the removal code and listing the XObjects the page still draws.
 * SignTest reuses the static helpers at the end.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QrDetectTest {

    @Test
    void qrdetectReportsEachQrPdfWithTheIdThatRemovesItsImage(@TempDir Path dir) throws Exception {
        // Each PDF holds one QR image drawn at x, y with the given side in points; the same
        // numbers come back as the expected rects below.
        File a = TestPdfs.qrPdf(dir.resolve("a.pdf").toFile(), "FIRST", 100, 150, 120);
        File b = TestPdfs.qrPdf(dir.resolve("b.pdf").toFile(), "SECOND-DOCUMENT", 300, 500, 90);
        // A blank page and a path to no file are mixed in with the two QR files. Neither yields an
        // entry, and the run must still exit with 0.
        File empty = dir.resolve("empty.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(empty);
        }
        JSONArray docs = new JSONArray();
        for (File f : new File[] {a, empty, dir.resolve("missing.pdf").toFile(), b}) {
            docs.put(new JSONObject().put("input", f.getPath()));
        }
        JSONObject config = new JSONObject().put("task", "qrdetect").put("tempdir", dir.toString())
                .put("toTestConversion", false).put("documents", docs);

        MainRunner run = MainRunner.runConfig(dir, List.of(), config);

        assertEquals(0, run.exitCode, run.err);
        JSONArray results = detectionResults(run);
        // Only a and b give entries, in input order.
        assertEquals(2, results.length(), results.toString(2));
        Object[][] drawn = {{a, "FIRST", 100f, 150f, 120f}, {b, "SECOND-DOCUMENT", 300f, 500f, 90f}};
        for (int i = 0; i < 2; i++) {
            JSONObject entry = results.getJSONObject(i);
            File pdf = (File) drawn[i][0];
            float size = (float) drawn[i][4];
            // This is points per QR module: the side in points over the symbol's pixel width at
            // scale 1. It serves as the tolerance, so the rect may be off by up to one module.
            float module = size / TestPdfs.qrImage((String) drawn[i][1], 1).getWidth();
            assertEquals(pdf.getPath(), entry.getString("input"));
            // Pages are counted from 1 here; drawnXObjects below takes a 0-based index.
            assertEquals(1, entry.getInt("page"));
            Rectangle2D rect = rect(entry.getJSONObject("rect"));
            assertRect(rect, (float) drawn[i][2], (float) drawn[i][3], size, size, module);

            File out = dir.resolve("removed" + i + ".pdf").toFile();
            // The page number, imageId and rect come straight from Main's output. The page must
            // then draw nothing at all.
            RemoveImagesFromPDF.removeImageById(pdf, out, 1, entry.getString("imageId"), rect);
            assertEquals(List.of(), drawnXObjects(out, 0));
        }
    }

    @Test
    void qrCodeProcessorBoxesTheWholeSymbolOrGivesNothing() {
        // The symbol is drawn at scale 4, off-centre at 37,50 on a 300 x 200 white image. The box
        // must match the drawn symbol image to within one pixel.
        BufferedImage symbol = TestPdfs.qrImage("OFF-CENTRE", 4);
        BufferedImage image = whiteImage(300, 200);
        Graphics2D g = image.createGraphics();
        g.drawImage(symbol, 37, 50, null);
        g.dispose();

        QRCodeResult found = new QRCodeProcessor().decodeImage(image, false, 0);
        assertTrue(found.isQrCodeFound);
        assertEquals("OFF-CENTRE", found.qrText);
        assertRect(found.qrCodeRect, 37, 50, symbol.getWidth(), symbol.getHeight(), 1);

        // On an all-white image nothing is found, and both the text and the box are null rather
        // than empty.
        QRCodeResult none = new QRCodeProcessor().decodeImage(whiteImage(300, 200), false, 0);
        assertFalse(none.isQrCodeFound);
        assertNull(none.qrText);
        assertNull(none.qrCodeRect);
    }

    /**
     * Page 1: a plain image, then a form, then the QR image under nested q/cm/Q. Page 2: an image
     * with the symbol off-centre, stretched and turned 180, 90 and -90 degrees.
     */
    @Test
    void dumperFollowsTheCtmAndCountsImagesAsTheRemovalEngine(@TempDir Path dir) throws Exception {
        File pdf = dir.resolve("placed.pdf").toFile();
        // The symbol image drawn at 8,8 is 84 pixels square, so it spans pixels 8..92 of the 200 x
        // 100 image.
        BufferedImage wide = whiteImage(200, 100);
        Graphics2D g = wide.createGraphics();
        g.drawImage(TestPdfs.qrImage("TURNED", 4), 8, 8, null);
        g.dispose();
        COSName plain;
        COSName formName;
        try (PDDocument doc = new PDDocument()) {
            PDResources res = new PDResources();
            // The plain image and the empty 10 x 10 form share one resource dictionary with the
            // two QR images. page() gives the same dictionary to both pages, so page 2 can name
            // the turned image.
            plain = res.add(LosslessFactory.createFromImage(doc, whiteImage(40, 40)));
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(new PDRectangle(10, 10));
            formName = res.add(form);
            String qr = res.add(LosslessFactory.createFromImage(doc, TestPdfs.qrImage("NESTED", 4))).getName();
            String turned = res.add(LosslessFactory.createFromImage(doc, wide)).getName();
            // The q 2 0 0 2 cm is undone by its Q before the QR image is drawn. The QR image
            // therefore lands at 200,300 with side 100, and the plain image at 20,20 with side 50.
            page(doc, res, "q 50 0 0 50 20 20 cm /" + plain.getName() + " Do Q /" + formName.getName() + " Do\n"
                    + "q 1 0 0 1 200 300 cm q 2 0 0 2 0 0 cm Q 100 0 0 100 0 0 cm /" + qr + " Do Q");
            // The three matrices turn the image by 180, 90 and -90 degrees and stretch it to 300
            // by 75 points.
            page(doc, res, "q -300 0 0 -75 400 600 cm /" + turned + " Do Q q 0 300 -75 0 400 300 cm /" + turned
                    + " Do Q q 0 -300 75 0 200 500 cm /" + turned + " Do Q");
            doc.save(pdf);
        }

        PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
        JSONArray found = dumper.getImagesAsArray(dumper.getImages(pdf.getPath(), dir), pdf.getPath());

        // One entry comes from page 1 and three from page 2; the plain image and the form add
        // none.
        assertEquals(4, found.length(), found.toString(2));
        float top = PDRectangle.A4.getHeight();
        JSONObject nested = found.getJSONObject(0);
        // ImageCounter(2) means the plain image counts as the first image drawn on page 1 and the
        // QR image as the second. The form draws nothing.
        assertEquals("Page1_Size(84x84)_BitsPerComponent(8)_ImageCounter(2)", nested.getString("imageId"));
        // y is measured from the page top: the image's upper edge at 300 + 100 gives top - 400.
        assertRect(rect(nested.getJSONObject("rect")), 200, top - 400, 100, 100, 1);
        File out = dir.resolve("removed.pdf").toFile();
        // With a null rect the image is removed by its id alone.
        RemoveImagesFromPDF.removeImageById(pdf, out, 1, nested.getString("imageId"), null);
        // The plain image and the form stay drawn, in their original order.
        assertEquals(List.of(plain, formName), drawnXObjects(out, 0));

        // symbol at pixels 8..92 of 200 x 100, 1.5 points per pixel along the image's x, 0.75 along y
        assertEquals("Page2_Size(200x100)_BitsPerComponent(8)_ImageCounter(1)", found.getJSONObject(1).getString("imageId"));
        // Worked case for 180 degrees. The matrix -300 0 0 -75 400 600 covers x 100..400 and y
        // 525..600. Pixel columns 8..92 land at x 388 down to 262 = 100 + 108 * 1.5. Rows 8..92
        // land at y 531..594, whose upper edge is top - 594. The sides are 84 * 1.5 = 126 by 84 *
        // 0.75 = 63; at ±90 degrees width and height swap.
        float[][] expected = {{180, 100 + 108 * 1.5f, top - 600 + 8 * 0.75f, 126, 63},
            {90, 325 + 8 * 0.75f, top - 300 - 92 * 1.5f, 63, 126}, {-90, 275 - 92 * 0.75f, top - 500 + 8 * 1.5f, 63, 126}};
        for (int i = 0; i < 3; i++) {
            JSONObject entry = found.getJSONObject(i + 1);
            float[] e = expected[i];
            assertEquals(2, entry.getInt("page"));
            assertEquals(e[0], entry.getDouble("angle"), 0.01);
            // The tolerance of 1.5 points is one pixel along the image's x.
            assertRect(rect(entry.getJSONObject("rect")), e[1], e[2], e[3], e[4], 1.5f);
        }
    }

    /** A symbol touching the sides of a tall image is found only in the padded square; upright and turned -90 degrees. */
    @Test
    void dumperMapsAQrFoundOnlyAfterPaddingBackToItsImage(@TempDir Path dir) throws Exception {
        File pdf = dir.resolve("padded.pdf").toFile();
        BufferedImage tall = whiteImage(42, 62);
        Graphics2D g = tall.createGraphics();
        // The 42-pixel symbol fills the image's full width and its bottom 42 rows, so no quiet
        // margin surrounds it inside the image.
        g.drawImage(TestPdfs.qrImage("PAD", 2), 0, 20, null);
        g.dispose();
        try (PDDocument doc = new PDDocument()) {
            PDResources res = new PDResources();
            String name = res.add(LosslessFactory.createFromImage(doc, tall)).getName();
            // The first drawing is upright at 100,500, 84 by 93 points. The second uses 0 -84 93 0
            // 100 400, turned -90 degrees.
            page(doc, res, "q 84 0 0 93 100 500 cm /" + name + " Do Q q 0 -84 93 0 100 400 cm /" + name + " Do Q");
            doc.save(pdf);
        }

        PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
        JSONArray found = dumper.getImagesAsArray(dumper.getImages(pdf.getPath(), dir), pdf.getPath());

        assertEquals(2, found.length(), found.toString(2));
        // symbol at pixels 0..42 x 20..62, 2 points per pixel along the image's x, 1.5 along y
        float top = PDRectangle.A4.getHeight();
        // Rows 20..62 map to y = 593 - 1.5 * row, that is 563 down to 500. The upper edge 563
        // gives top - 593 + 30, and the sides are 42 * 2 = 84 by 42 * 1.5 = 63.
        assertRect(rect(found.getJSONObject(0).getJSONObject("rect")), 100, top - 593 + 20 * 1.5f, 84, 63, 1);
        // Turned, x = 100 + 93 * v spans 100..163 and y = 400 - 84 * u spans 316..400. The box is
        // therefore 63 wide and 84 high with its top at top - 400.
        assertRect(rect(found.getJSONObject(1).getJSONObject("rect")), 100, top - 400, 63, 84, 1);
    }

    @Test
    void removeImagesMainTakesItsImageOutOfInputPdf(@TempDir Path dir) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDResources res = new PDResources();
            // The one image drawn on the page is plain white, 322 pixels square, at 100,500 with
            // side 161 points.
            page(doc, res, "q 161 0 0 161 100 500 cm /" + res.add(LosslessFactory.createFromImage(doc, whiteImage(322, 322))).getName() + " Do Q");
            doc.save(dir.resolve("input.pdf").toFile());
        }
        // The main method runs with no arguments and dir as its working directory. The test
        // expects it to read input.pdf there and write output_without_image.pdf beside it.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "bt.signer.RemoveImagesFromPDF").directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertEquals(List.of(), drawnXObjects(dir.resolve("output_without_image.pdf").toFile(), 0));
    }

    /**
     * Builds an A4 page with the given resources and a raw content stream. The operators are ASCII
     * only, so the US_ASCII encoding loses nothing.
     */
    private static void page(PDDocument doc, PDResources res, String content) throws Exception {
        PDPage page = new PDPage(PDRectangle.A4);
        page.setResources(res);
        PDStream stream = new PDStream(doc);
        try (OutputStream out = stream.createOutputStream()) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        page.setContents(stream);
        doc.addPage(page);
    }

    /**
     * Returns a grey image filled white, used as a blank background to draw symbols on.
     */
    private static BufferedImage whiteImage(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** The array of the one "QR Code detection results" line that Main printed. */
    static JSONArray detectionResults(MainRunner run) {
        String marker = "QR Code detection results: ";
        int at = run.err.indexOf(marker);
        // The marker must occur exactly once: a second search starting after the first hit has to
        // fail.
        assertTrue(at >= 0 && run.err.indexOf(marker, at + 1) < 0, run.err);
        // The tokener reads only the array after the marker and stops at its closing bracket, so
        // later log text does not matter.
        return new JSONArray(new JSONTokener(run.err.substring(at + marker.length())));
    }

    static Rectangle2D rect(JSONObject r) {
        return new Rectangle2D.Double(r.getDouble("x"), r.getDouble("y"), r.getDouble("width"), r.getDouble("height"));
    }

    /**
     * All four values share one tolerance. The message shows the actual rectangle beside the
     * expected one.
     */
    static void assertRect(Rectangle2D r, float x, float y, float width, float height, float tolerance) {
        String msg = r + " expected " + x + "," + y + " " + width + "x" + height;
        assertEquals(x, r.getX(), tolerance, msg);
        assertEquals(y, r.getY(), tolerance, msg);
        assertEquals(width, r.getWidth(), tolerance, msg);
        assertEquals(height, r.getHeight(), tolerance, msg);
    }

    /** Names given to Do on the page (0-based), in drawing order. */
    static List<COSName> drawnXObjects(File pdf, int pageIndex) throws Exception {
        List<COSName> names = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(pageIndex));
            parser.parse();
            // Do takes a single name operand, so the token just before each Do is the name it
            // draws.
            Object last = null;
            for (Object token : parser.getTokens()) {
                if (token instanceof Operator && "Do".equals(((Operator) token).getName())) {
                    names.add((COSName) last);
                }
                last = token;
            }
        }
        return names;
    }
}
