/*
 * Runs the sign task end to end and checks the results. Main runs in its own JVM on an encrypted
 * config and signs each listed PDF with an RSA key from a PKCS12 file served as the Windows-MY
 * store. It time-stamps each signature at a local TSA server, and the outputs are read back with
 * PDFBox and Bouncy Castle. The store, its certificate and key, and the TSA server are made once
 * for the class in a shared folder and used by every test. The tests cover replacing a detected QR
 * image, time-stamping over the HTTPS ICA address, refusing signed inputs and output folders,
 * cleaning up temporary copies, and choosing a certificate in a dialog.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bt.signer.stubs.TsaServer;
import bt.signer.stubs.WindowsMyProvider;

class SignTest {

    /**
     * This folder is shared by the whole class and holds store.p12 and the files the TSA server
     * writes.
     */
    @TempDir
    static Path shared;
    /**
     * Set once in storeAndTsa before any test runs and read by all of them.
     */
    static Path p12;
    static X509Certificate cert;
    static PrivateKey key;
    static TsaServer tsa;

    @BeforeAll
    static void storeAndTsa() throws Exception {
        p12 = shared.resolve("store.p12");
        MainRunner.keytool(p12, "signer", "-keyalg", "RSA", "-ext", "KeyUsage=digitalSignature", "-validity", "365");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, "secret".toCharArray());
        }
        // The certificate and key are kept here to verify signatures and to sign a PDF in this
        // JVM.
        cert = (X509Certificate) store.getCertificate("signer");
        key = (PrivateKey) store.getKey("signer", "secret".toCharArray());
        // Its ICA_certs land in shared, which MainRunner puts on the class path of runs there
        tsa = TsaServer.start(0, "tsauser:tsapass", shared, 0);
    }

    @AfterAll
    static void stopTsa() {
        tsa.close();
    }

    @Test
    void signsEachDocumentInPlaceOfItsDetectedQrCode(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        JSONArray inputs = new JSONArray();
        // Two PDFs each hold one QR code at 100,150 with side 120, so both signatures should land
        // on that same box.
        for (String name : List.of("a", "b")) {
            inputs.put(new JSONObject().put("input", TestPdfs.qrPdf(in.resolve(name + ".pdf").toFile(), "QR " + name, 100, 150, 120)));
        }
        // A qrdetect run first supplies the imageId, page and rect that the sign run then uses.
        JSONArray found = QrDetectTest.detectionResults(MainRunner.runConfig(dir, List.of(),
                new JSONObject().put("task", "qrdetect").put("tempdir", dir.toString()).put("toTestConversion", false).put("documents", inputs)));
        JSONArray docs = new JSONArray();
        for (int i = 0; i < found.length(); i++) {
            JSONObject entry = found.getJSONObject(i);
            // document() sets input, imageId and an output under dir/out; page and rect are copied
            // from the detection.
            docs.put(document(dir, entry.getString("input"), entry.getString("imageId")).put("page", entry.getInt("page"))
                    .put("rect", entry.getJSONObject("rect")));
        }
        assertEquals(2, docs.length());

        // The options make Main load the signing certificate from the PKCS12 file.
        MainRunner run = MainRunner.runConfig(dir, MainRunner.store(p12, "secret"), config(dir, tsa.getUrl(), docs));

        assertEquals(0, run.exitCode, run.err);
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            File out = new File(doc.getString("output"));
            // Main logs each output path as it finishes that file.
            assertTrue(run.err.contains("Signed and validated file at: " + out), run.err);
            assertTimeStamped(out);
            // The page content draws no XObject afterwards, so the QR image is gone.
            assertEquals(List.of(), QrDetectTest.drawnXObjects(out, 0));
            try (PDDocument pdf = PDDocument.load(out)) {
                // The first AcroForm field is the new signature field. Its widget is turned into a
                // top-based box with y = page height - upper right y, which must equal the
                // detected box.
                PDSignatureField field = (PDSignatureField) pdf.getDocumentCatalog().getAcroForm().getFields().get(0);
                PDRectangle widget = field.getWidgets().get(0).getRectangle();
                float pageHeight = pdf.getPage(0).getCropBox().getHeight();
                QrDetectTest.assertRect(new Rectangle2D.Float(widget.getLowerLeftX(), pageHeight - widget.getUpperRightY(),
                        widget.getWidth(), widget.getHeight()), 100, 150, 120, 120, 1);

                // The DSS dictionary in the catalog must carry the signer, TSA and CA
                // certificates, and a first CRL issued by the CA.
                COSDictionary dss = pdf.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
                List<Object> certs = streams(dss, "Certs");
                assertTrue(certs.containsAll(List.of(cert, tsa.getTsaCertificate(), tsa.getCaCertificate())), certs.toString());
                List<Object> crls = streams(dss, "CRLs");
                assertEquals(tsa.getCaCertificate().getSubjectX500Principal(), ((X509CRL) crls.get(0)).getIssuerX500Principal());

                // The XMP metadata must declare PDF/A part 3, conformance B.
                PDFAIdentificationSchema pdfa = new DomXmpParser().parse(pdf.getDocumentCatalog().getMetadata().exportXMPMetadata())
                        .getPDFIdentificationSchema();
                assertEquals(3, pdfa.getPart());
                assertEquals("B", pdfa.getConformance());
            }
        }
    }

    @Test
    void timeStampsOverHttpsAtTheIcaName(@TempDir Path dir) throws Exception {
        File input = TestPdfs.qrPdf(Files.createDirectories(dir.resolve("in")).resolve("ica.pdf").toFile(), "ICA", 50, 50, 100);
        // An empty imageId comes with an explicit page and box.
        JSONObject doc = document(dir, input.getPath(), "").put("page", 1).put("rect", rect(50, 50, 100));
        List<String> options = MainRunner.store(p12, "secret");
        // jdk.net.hosts.file makes the JVM resolve host names from stubs/hosts instead of DNS.
        options.add("-Djdk.net.hosts.file=" + Path.of("stubs/hosts").toAbsolutePath());

        // The run works in shared, so MainRunner puts the TSA server's ICA_certs on Main's class
        // path.
        MainRunner run = MainRunner.runConfig(shared, options, config(dir, tsa.getIcaUrl(), new JSONArray().put(doc)));

        assertEquals(0, run.exitCode, run.err);
        assertTimeStamped(new File(doc.getString("output")));
    }

    @Test
    void refusesSignedInputsAndOutputBesideInputGoesOnAndWhitesOutRectWithoutImageId(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        File signed = in.resolve("signed.pdf").toFile();
        // Signs plain.pdf with the test key in this JVM, producing an input that already carries a
        // signature.
        new BTCreateVisibleSignatureWindowsStore(key, new X509Certificate[] {cert}).signPDF(
                TestPdfs.qrPdf(in.resolve("plain.pdf").toFile(), "S", 50, 50, 100), signed, 0, null, "", false, "r", "l", "c");
        File white = TestPdfs.qrPdf(in.resolve("white.pdf").toFile(), "W", 50, 50, 100);
        // This output sits in the input's own folder, which Main must refuse.
        JSONObject besideInput = document(dir, white.getPath(), "").put("output", in.resolve("beside.pdf").toString());
        // This document comes after both refusals and shows that Main goes on with the next
        // document.
        JSONObject afterRefusal = document(dir, white.getPath(), "").put("output", dir.resolve("out/after.pdf").toString());
        JSONArray docs = new JSONArray();
        for (JSONObject doc : List.of(document(dir, signed.getPath(), ""), document(dir, white.getPath(), ""), besideInput, afterRefusal)) {
            // Every document gets page 1, the box 50,50 with side 100, and an empty imageId.
            docs.put(doc.put("page", 1).put("rect", rect(50, 50, 100)));
        }

        MainRunner run = MainRunner.runConfig(dir, MainRunner.store(p12, "secret"), config(dir, tsa.getUrl(), docs));

        assertTrue(run.err.contains("Error: The file is already signed"), run.err);
        assertFalse(new File(docs.getJSONObject(0).getString("output")).exists());
        // With an empty imageId the image is not removed; it is covered instead.
        File whitened = new File(docs.getJSONObject(1).getString("output"));
        assertTimeStamped(whitened);
        // The image stays drawn, and a white box covers rect after it
        assertEquals(1, QrDetectTest.drawnXObjects(whitened, 0).size());
        try (PDDocument pdf = PDDocument.load(whitened)) {
            PDFStreamParser parser = new PDFStreamParser(pdf.getPage(0));
            parser.parse();
            List<String> ops = new ArrayList<>();
            List<Float> operands = new ArrayList<>();
            // Each operator is joined with its numeric operands, and names are dropped, giving
            // entries such as Do[] or f[].
            for (Object token : parser.getTokens()) {
                if (token instanceof Operator) {
                    ops.add(((Operator) token).getName() + operands);
                    operands.clear();
                } else if (token instanceof COSNumber) {
                    operands.add(((COSNumber) token).floatValue());
                }
            }
            // Converts the box's top-based y of 50, plus its 100 height, into PDF's bottom-up y.
            float bottom = pdf.getPage(0).getCropBox().getHeight() - 150;
            String drawn = String.join(" ", ops);
            // The pattern is white fill colour, a rectangle of the box, then a fill. It must come
            // after the first Do, or indexOf gives -1 and the check fails.
            int box = drawn.indexOf("sc[1.0, 1.0, 1.0] re[50.0, " + bottom + ", 100.0, 100.0] f[]");
            assertTrue(box > drawn.indexOf("Do[]"), drawn);
        }
        assertTrue(run.err.contains("Error: The output directory cannot be the same as the input directory."), run.err);
        assertFalse(new File(besideInput.getString("output")).exists());
        assertTimeStamped(new File(afterRefusal.getString("output")));
    }

    @Test
    void signsIntoAnOutputFolderBelowTheInputsNotIntoTheirsAndLeavesNoTempCopies(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Path folder = Files.createDirectories(in.resolve("signed"));
        Path temp = Files.createDirectories(dir.resolve("temp"));
        File input = TestPdfs.qrPdf(in.resolve("folder.pdf").toFile(), "F", 50, 50, 100);
        JSONArray docs = new JSONArray();
        // The first output is a folder below the input's folder and must receive folder.pdf. The
        // second is the input's own folder and must be refused.
        for (Path output : List.of(folder, in)) {
            docs.put(document(dir, input.getPath(), "").put("output", output.toString()).put("page", 1).put("rect", rect(50, 50, 100)));
        }
        List<String> options = MainRunner.store(p12, "secret");
        // The JVM's temp folder is the same as the config's tempdir, so a single listing checks
        // both for leftovers.
        options.add("-Djava.io.tmpdir=" + temp);

        MainRunner run = MainRunner.runConfig(dir, options, config(dir, tsa.getUrl(), docs).put("tempdir", temp.toString()));

        assertTimeStamped(folder.resolve("folder.pdf").toFile());
        assertTrue(run.err.contains("Error: The output directory cannot be the same as the input directory."), run.err);
        // The input itself is never signed in place.
        assertFalse(BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(input));
        // No intermediate copy stays, in tempdir or in the JVM's temp folder
        assertEquals(List.of(), Arrays.asList(temp.toFile().list()));
    }

    @Test
    void emptyThumbprintLetsTheUserChooseTheCertificate(@TempDir Path dir) throws Exception {
        // Skips the test when no display is present, since the dialog then cannot show.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the certificate dialog needs a display (xvfb-run)");
        // Main runs in this JVM here, so the store properties are set directly. A test provider
        // stands in for SunMSCAPI only when the JDK lacks it.
        System.setProperty("windows.my.file", p12.toString());
        System.setProperty("windows.my.password", "secret");
        if (Security.getProvider("SunMSCAPI") == null) {
            Security.addProvider(new WindowsMyProvider());
        }
        File input = TestPdfs.qrPdf(Files.createDirectories(dir.resolve("in")).resolve("chosen.pdf").toFile(), "D", 50, 50, 100);
        JSONObject doc = document(dir, input.getPath(), "").put("page", 1).put("rect", rect(50, 50, 100));

        // The press is queued before the call that blocks on the dialog, and the robot thread
        // waits for the dialog to show.
        press(UIManager.getString("OptionPane.okButtonText"));
        // An empty thumbprint is what opens the certificate dialog.
        new Main().runFromConfig(config(dir, tsa.getUrl(), new JSONArray().put(doc)).put("thumbprint", ""), false, true);
        File out = new File(doc.getString("output"));
        assertTrue(out.exists() && BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(out));

        // Cancelling the dialog makes the selection throw.
        press(UIManager.getString("OptionPane.cancelButtonText"));
        assertThrows(Exception.class, BTCertificateManagerUI::selectCertificateFromUI);
    }

    /**
     * Once the dialog shows, picks the first certificate of its list and presses the button named text.
     * It waits a moment first: the option pane resets its value when its shown event arrives, which
     * would undo a press made before it.
     */
    private static void press(String text) {
        Thread robot = new Thread(() -> {
            // The thread checks up to 300 times, 100 ms apart, for about 30 seconds. If no dialog
            // shows by then, it ends without pressing anything.
            for (int tries = 0; tries < 300; tries++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Selection and clicks run on the event dispatch thread. Every list gets
                        // index 0, and every button with the matching label is clicked.
                        SwingUtilities.invokeLater(() -> {
                            List<Component> all = components(window);
                            all.stream().filter(c -> c instanceof JList).forEach(c -> ((JList<?>) c).setSelectedIndex(0));
                            all.stream().filter(c -> c instanceof JButton && text.equals(((JButton) c).getText()))
                                    .forEach(c -> ((JButton) c).doClick());
                        });
                        // Only the first showing dialog is handled.
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if no dialog ever shows.
        robot.setDaemon(true);
        robot.start();
    }

    /**
     * Collects all nested components: first a container's direct children, then each child's
     * descendants, recursively.
     */
    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>(Arrays.asList(container.getComponents()));
        for (Component c : container.getComponents()) {
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }

    /** One signature whose CMS verifies over its byte range with the test certificate and carries the stand-in's time stamp. */
    private static void assertTimeStamped(File pdf) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        try (PDDocument doc = PDDocument.load(pdf)) {
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            assertEquals(1, signatures.size());
            // The signed content is the byte range read from the file, and the CMS comes from the
            // signature's Contents.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signatures.get(0).getSignedContent(bytes)),
                    signatures.get(0).getContents(bytes));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            // The time stamp is the signer's unsigned signatureTimeStampToken attribute. Its
            // signature must verify with the TSA certificate.
            TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(signer.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)));
            assertTrue(token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getTsaCertificate())));
        }
    }

    /** The certificates or CRLs of a DSS array. */
    private static List<Object> streams(COSDictionary dss, String name) throws Exception {
        List<Object> parsed = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Each array entry is a stream of DER bytes, parsed as a CRL under "CRLs" and as a
        // certificate otherwise, in array order.
        COSArray array = (COSArray) dss.getDictionaryObject(name);
        for (int i = 0; i < array.size(); i++) {
            try (InputStream in = ((COSStream) array.getObject(i)).createInputStream()) {
                parsed.add("CRLs".equals(name) ? factory.generateCRL(in) : factory.generateCertificate(in));
            }
        }
        return parsed;
    }

    /**
     * Points the output at dir/out under the input's file name; callers may replace it with put.
     */
    private static JSONObject document(Path dir, String input, String imageId) {
        return new JSONObject().put("input", input).put("imageId", imageId)
                .put("output", dir.resolve("out").resolve(new File(input).getName()).toString());
    }

    /**
     * Builds a square box in the same x, y, width and height keys that qrdetect reports.
     */
    private static JSONObject rect(float x, float y, float size) {
        return new JSONObject().put("x", x).put("y", y).put("width", size).put("height", size);
    }

    /**
     * Writes a QR image at scale 2 as the signature picture and creates dir/out for document().
     * The SHA-1 thumbprint selects the test certificate, and the TSA user and password match the
     * credentials given when the server started.
     */
    private static JSONObject config(Path dir, String tsaUrl, JSONArray docs) throws Exception {
        File image = dir.resolve("signature.png").toFile();
        ImageIO.write(TestPdfs.qrImage("signature", 2), "png", image);
        Files.createDirectories(dir.resolve("out"));
        return new JSONObject().put("task", "sign").put("tempdir", dir.toString()).put("documents", docs)
                .put("thumbprint", BTCertificateManager.getSha1Hash(cert.getEncoded())).put("tsa", tsaUrl)
                .put("tsaUser", "tsauser").put("tsaPass", "tsapass").put("reason", "Approval").put("location", "Prague")
                .put("contact", "signer").put("image", image.getPath()).put("toIncludeSignature", true);
    }
}
