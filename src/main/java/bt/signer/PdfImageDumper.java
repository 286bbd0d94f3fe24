package bt.signer;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the images drawn on each page and hands them to PdfImageProcessor; each QR code found gets
 * the identifier under which RemoveImagesFromPDF.removeImageById finds that image again.
 */
public class PdfImageDumper {

    private final PdfImageProcessor processor;

    public PdfImageDumper(PdfImageProcessor processor) {
        this.processor = processor;
    }

    /**
     * Walks each page's content in drawing order, as RemoveImagesFromPDF's ImageRemovalEngine does
     * (images inside form XObjects are not seen, image XObjects are counted per page from 1).
     * tempDir is not used: nothing is written.
     */
    public List<PdfImageProcessor.ImageDataDump> getImages(String pdfPath, Path tempDir) throws Exception {
        List<PdfImageProcessor.ImageDataDump> dumps = new ArrayList<>();
        try (PDDocument document = PDDocument.load(new File(pdfPath))) {
            // Pages are numbered from 1, the numbering generateImageIdentifier receives.
            int pageNumber = 0;
            for (PDPage page : document.getPages()) {
                pageNumber++;
                // Image tops are turned into top-left y as pageHeight minus top, using the crop
                // box height.
                float pageHeight = page.getCropBox().getHeight();
                PDFStreamParser parser = new PDFStreamParser(page);
                parser.parse();

                Deque<Matrix> saved = new ArrayDeque<>();
                Matrix ctm = new Matrix();
                List<COSBase> operands = new ArrayList<>();
                // Restarts at 1 on each page and counts every image Do, including a repeated draw
                // of one image and images that fail to read, so the numbers match
                // RemoveImagesFromPDF's count.
                int imageCounter = 0;
                for (Object token : parser.getTokens()) {
                    if (token instanceof COSBase) {
                        operands.add((COSBase) token);
                        continue;
                    }
                    if (!(token instanceof Operator)) {
                        operands.clear();
                        continue;
                    }
                    String op = ((Operator) token).getName();
                    if ("q".equals(op)) {
                        saved.push(ctm.clone());
                    } else if ("Q".equals(op)) {
                        // An unbalanced Q keeps the current CTM instead of failing.
                        if (!saved.isEmpty()) {
                            ctm = saved.pop();
                        }
                    } else if ("cm".equals(op) && operands.size() >= 6) {
                        // The last six operands are used, and a cm with fewer is ignored. For
                        // example, 200 0 0 200 100 400 on an identity CTM makes the unit square
                        // span x 100..300 and y 400..600.
                        float[] v = new float[6];
                        for (int i = 0; i < 6; i++) {
                            v[i] = ((COSNumber) operands.get(operands.size() - 6 + i)).floatValue();
                        }
                        // the new matrix applies before the current CTM: CTM' = M x CTM
                        ctm = new Matrix(v[0], v[1], v[2], v[3], v[4], v[5]).multiply(ctm);
                    } else if ("Do".equals(op) && !operands.isEmpty()) {
                        // Names resolve only in the page's resources; a Do of a form XObject is
                        // passed over, so images inside it get no number.
                        PDXObject xobject = page.getResources().getXObject((COSName) operands.get(operands.size() - 1));
                        if (xobject instanceof PDImageXObject) {
                            imageCounter++;
                            PdfImageProcessor.ImageDataDump dump = dumpImage((PDImageXObject) xobject, ctm,
                                    pageNumber, pageHeight, pdfPath);
                            // A null dump has still used up its number, so later identifiers on
                            // the page do not shift.
                            if (dump != null) {
                                dump.setImageIdentifier(RemoveImagesFromPDF.ImageRemovalEngine.generateImageIdentifier(
                                        (PDImageXObject) xobject, pageNumber, imageCounter));
                                dumps.add(dump);
                            }
                        }
                    }
                    // Operands belong to one operator and are cleared after every operator,
                    // whether it was handled or not.
                    operands.clear();
                }
            }
        }
        return dumps;
    }

    /**
     * The image fills the unit square of the CTM in force at its Do; its bounds are that square's
     * axis-aligned box in page points, y measured down from the top (pageHeight - top), as
     * RemoveImagesFromPDF.addWhiteBox reads a rect.
     */
    private PdfImageProcessor.ImageDataDump dumpImage(PDImageXObject image, Matrix ctm, int pageNumber,
            float pageHeight, String pdfPath) {
        String hash;
        BufferedImage bitmap;
        // The hash covers the stream bytes as stored, before any filter is decoded.
        try (InputStream in = image.getCOSObject().createRawInputStream()) {
            hash = processor.getImageHash(IOUtils.toByteArray(in));
            bitmap = image.getImage();
        } catch (Exception e) {
            // an image that cannot be read is no QR code; the page's other images still count
            Debug.error("Image on page " + pageNumber + " not read: " + e.getMessage());
            return null;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        // corner & 1 and corner >> 1 give the corners (0,0), (1,0), (0,1) and (1,1). Taking the
        // min and max of all four also covers rotated or flipped CTMs. E.g. 200x200 at (100,400)
        // on a 792-point page gives x 100, y 792 - 600 = 192 and size 200 x 200.
        for (int corner = 0; corner < 4; corner++) {
            Point2D.Float p = ctm.transformPoint(corner & 1, corner >> 1);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        PdfImageProcessor.ImageWrapper wrapper = new PdfImageProcessor.ImageWrapper(bitmap,
                hash, ctm.clone(), (float) minX, (float) (pageHeight - maxY),
                (float) (maxX - minX), (float) (maxY - minY));
        // The page height is truncated, e.g. 841.89 becomes 841.
        return processor.processImage(wrapper, pageNumber, (int) pageHeight, pdfPath);
    }

    /**
     * One object per dump with the keys a sign config's documents[] reads (input, page, imageId,
     * rect), and the angle and isFullImage that PdfImageProcessor found.
     */
    public JSONArray getImagesAsArray(List<PdfImageProcessor.ImageDataDump> dumps, String inputPdfPath) {
        JSONArray array = new JSONArray();
        for (PdfImageProcessor.ImageDataDump dump : dumps) {
            JSONObject entry = new JSONObject();
            entry.put("input", inputPdfPath);
            entry.put("page", dump.getPage());
            entry.put("imageId", dump.getImageIdentifier());
            // This is the QR code's rectangle from the processor, not the image's bounds.
            entry.put("rect", Main.rectToJson(dump.getQRCodeRectangle()));
            entry.put("angle", dump.getAngle());
            entry.put("isFullImage", dump.isFullImage());
            array.put(entry);
        }
        return array;
    }
}
