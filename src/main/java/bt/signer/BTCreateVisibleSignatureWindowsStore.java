/*
 * Signs a PDF incrementally with a given private key and chain, producing a detached CMS
 * signature. signPDF builds the signature dictionary and, when an image was set and asked for, a
 * visible appearance. PDFBox then calls back sign() with the bytes the signature covers, and the
 * result is written by saveIncremental. For a visible signature, setImageFile must be called
 * before signPDF; otherwise the signature is invisible.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs PDFs with a key from the Windows certificate store or a token: a detached CMS signature,
 * visible in a rectangle of a page when a signature image is set.
 */
public class BTCreateVisibleSignatureWindowsStore implements SignatureInterface {

    private final PrivateKey privateKey;
    /**
     * Element 0 is used as the signer's certificate, and every element is embedded in the CMS.
     */
    private final X509Certificate[] certificateChain;
    /**
     * Null keeps signatures invisible even when signPDF asks for a visible one.
     */
    private File imageFile;

    public BTCreateVisibleSignatureWindowsStore(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public static boolean isFileAlreadySigned(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return !document.getSignatureDictionaries().isEmpty();
        }
    }

    public void setImageFile(File image) {
        this.imageFile = image;
    }

    /**
     * @param pageIndex 0-based page of the visible signature
     * @param rect      page points with a top-left origin, as RemoveImagesFromPDF reads a rect
     */
    public void signPDF(File in, File out, int pageIndex, Rectangle2D rect, String imageId, boolean toIncludeSignature,
            String reason, String location, String contact) throws IOException {
        Debug.println("Signing page " + (pageIndex + 1) + " in place of image: " + imageId);
        try (PDDocument document = PDDocument.load(in);
                FileOutputStream output = new FileOutputStream(out);
                SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setReason(reason);
            signature.setLocation(location);
            signature.setContactInfo(contact);
            signature.setSignDate(Calendar.getInstance());

            // Room for the time stamp token that BTEmbedTimeStamp adds to this signature later
            options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
            // Both conditions are needed: without an image file, or with toIncludeSignature false,
            // the signature gets no appearance and stays invisible.
            if (toIncludeSignature && imageFile != null) {
                try (InputStream image = new FileInputStream(imageFile)) {
                    // The designer counts pages from 1, so pageIndex 2 (the third page) becomes 3;
                    // setPage below takes the 0-based index unchanged.
                    PDVisibleSignDesigner designer = new PDVisibleSignDesigner(document, image, pageIndex + 1);
                    // The rect's four values go to the designer unchanged, so callers must supply
                    // them in the top-left-origin points that the parameter doc names.
                    designer.xAxis((float) rect.getX()).yAxis((float) rect.getY())
                            .width((float) rect.getWidth()).height((float) rect.getHeight());
                    PDVisibleSigProperties properties = new PDVisibleSigProperties();
                    properties.signerLocation(location).signatureReason(reason).page(pageIndex + 1)
                            .visualSignEnabled(true).setPdVisibleSignature(designer);
                    properties.buildSignature();
                    options.setVisualSignature(properties.getVisibleSignature());
                    options.setPage(pageIndex);
                }
            }
            // Registers this object as the signer; PDFBox calls sign() during saveIncremental, not
            // here.
            document.addSignature(signature, this, options);
            // Incremental saving appends to the original bytes, so signatures already in the input
            // stay intact.
            document.saveIncremental(output);
        }
    }

    @Override
    public byte[] sign(InputStream content) throws IOException {
        // Any failure from the key, the algorithm or CMS building is rethrown as IOException, the
        // only checked type that SignatureInterface.sign allows.
        try {
            // No provider is named, so a key in the Windows store or on a token signs through its own one
            String keyAlgorithm = "EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm();
            // An RSA key gives SHA256withRSA and an EC key gives SHA256withECDSA.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256with" + keyAlgorithm).build(privateKey);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificateChain[0]));
            generator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
            // Passing false leaves the content out of the CMS, making it detached as the
            // ETSI.CAdES.detached subfilter requires.
            return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
        } catch (Exception e) {
            throw new IOException("Signing failed: " + e.getMessage(), e);
        }
    }
}
