/*
 * Removes one image from a chosen page of a PDF, or paints a white rectangle over a given area
 * when no image matches, then saves the whole document to a new file. removeImageById finds the
 * page and runs ImageRemovalEngine over the page's parsed content tokens. If an image's generated
 * identifier matches, the page content is replaced by the re-serialised tokens without that
 * image's Do operator. Identifiers combine page number, pixel size, bits per component and a
 * running count of images drawn, kept in the static imageCounter. removeImageById resets that
 * counter, so calls must not overlap.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class RemoveImagesFromPDF 
{

    /**
     * Incremented by the engine for each image Do operator met on the processed page. Identifiers
     * only match when counting starts at 0 for that page, which removeImageById ensures. Form
     * XObjects are not entered, so images inside them are not counted.
     */
    static int imageCounter = 0;

    /**
     * imageRect is null here, so this run completes only if the image is found; otherwise
     * addWhiteBox fails reading the rectangle.
     */
    public static void main(String[] args) throws IOException 
    {
        String inputPdf = "input.pdf";
        String outputPdf = "output_without_image.pdf";

        // Image ID to remove
        String imageIdToRemove = "Page1_Size(322x322)_BitsPerComponent(8)_ImageCounter(1)";

        // Remove the image by ID from page 1
         removeImageById(new File(inputPdf), new File(outputPdf), 1, imageIdToRemove, null);
    }

    /**
     * Removes an image from a PDF by its unique identifier.
     *
     * @param inputPdf        The input PDF file.
     * @param outputPdf       The output PDF file.
     * @param pageWithImage   The page number where the image is located.
     * @param imageIdToRemove The unique identifier of the image to remove.
     * @param imageRect       The area covered with a white box when the image is not found.
     * @throws IOException If an I/O error occurs.
     */
    public static void removeImageById(File inputPdf, File outputPdf, int pageWithImage, String imageIdToRemove, Rectangle2D imageRect) 
                                                                                                            throws IOException 
    {
        Debug.println("Starting image removal process...");
        Debug.println("Input PDF: " + inputPdf);
        Debug.println("Output PDF: " + outputPdf);
        Debug.println("Image ID to remove: " + imageIdToRemove);

        // Try-with-resources closes the document after saving, and also when loading or processing
        // throws.
        try (PDDocument document = PDDocument.load(inputPdf))
        {
            Debug.println("PDF document loaded successfully.");
        
            // Only the target page is processed, so resetting once per call makes the count start
            // at that page's first image.
            imageCounter = 0;

            int pageIndex = 0;
            for (PDPage page : document.getPages()) 
            {
                pageIndex++;

                // Pages count from 1. If pageWithImage is out of range, nothing is changed, but
                // the file is still saved to outputPdf.
                if (pageIndex != pageWithImage) 
                {
                    continue;
                }
            
                // An empty identifier means there is nothing to match, so the area is blanked
                // directly; a null identifier throws here.
                if (imageIdToRemove.isEmpty()) 
                {
                    Debug.println("Image not found on page " + pageIndex);
                    addWhiteBox(document, page, imageRect);
                    continue;
                }
            
                Debug.println("\nProcessing page " + pageIndex);
       
                ImageRemovalEngine engine = new ImageRemovalEngine(page, pageIndex, imageIdToRemove);
                engine.processPage(document);

                // On a miss, the page keeps its original content with a white box drawn on top;
                // the loop goes on, but no later page equals pageWithImage.
                if (!engine.isImageFound()) 
                {
                    Debug.println("Image not found on page " + pageIndex);
                    addWhiteBox(document, page, imageRect);
                    continue;
                }

                // Get the updated content stream bytes
                byte[] newContentBytes = engine.getUpdatedContentStream();

                // Create a new PDStream with the updated content
                PDStream newContents = new PDStream(document, new ByteArrayInputStream(newContentBytes), COSName.FLATE_DECODE);

                // Set the new content to the page
                page.setContents(newContents);

                Debug.println("Image removed successfully from the PDF.");
                // At most one page matches pageWithImage, so leaving the loop skips only pages
                // that would have been ignored anyway.
                break; // No need to process other pages
            }

            // Save the modified PDF
            document.save(outputPdf);
        }
        // Reached only when loading, processing and saving all succeed; IOExceptions propagate to
        // the caller.
        Debug.println("\nPDF saved successfully as " + outputPdf);
    }

    /**
     * imageRect uses a top-left origin with y growing downward, so y is flipped against the crop
     * box height. Example: a crop box 842 high with rect y=100 and height 50 gives adjustedY 692.
     * A null imageRect throws on the first log line.
     */
    private static void addWhiteBox(PDDocument document, PDPage page, Rectangle2D imageRect) throws IOException
    {
        Debug.println("Creating a white box with the following properties:");
        Debug.println("X: " + imageRect.getX());
        Debug.println("Y: " + imageRect.getY());
        Debug.println("Width: " + imageRect.getWidth());
        Debug.println("Height: " + imageRect.getHeight());
        
        PDRectangle pageSize = page.getCropBox();
        
        float adjustedY = (float) (pageSize.getHeight() - imageRect.getY() - imageRect.getHeight());
        
        // Append mode with compression and context reset: the existing page content is wrapped in
        // its own save and restore, so the box is drawn in a fresh graphics state and on top of
        // everything.
        PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
        contentStream.saveGraphicsState();
       
        page.getResources();

        PDColor color;
        
        // White is picked in the document's primary colour space; any answer other than "RGB" uses
        // CMYK, where white is every component at 0.
        if ("RGB".equals(BTPDFA3bIntentHandler.determinePrimaryColorSpace(document))) 
        {
            Debug.println("Using RGB color space");
            color = new PDColor(new float[]{1.0f, 1.0f, 1.0f}, PDDeviceRGB.INSTANCE); // RGB white
        } 
        else 
        {
            Debug.println("Using CMYK color space");
            color = new PDColor(new float[]{0.0f, 0.0f, 0.0f, 0.0f}, PDDeviceCMYK.INSTANCE); // CMYK white (all zeros)
        }

        contentStream.setNonStrokingColor(color); // Use PDColor

        // Draw the rectangle using the adjusted Y-coordinate
        contentStream.addRect(
                (float) imageRect.getX(),         // X-coordinate
                adjustedY,                        // Y-coordinate
                (float) imageRect.getWidth(),     // Width
                (float) imageRect.getHeight()     // Height
        );

        // Fill the rectangle with the non-stroking color
        contentStream.fill();

        // Restore the graphics state and close the content stream
        contentStream.restoreGraphicsState();
        // Closing writes the appended stream to the page; without it the box is not added.
        contentStream.close();
    }
    /**
     * Inner class to handle the image removal logic.
     */
    static class ImageRemovalEngine 
    {

        private int pageNumber;
        private String imageIdToRemove;
        private boolean imageFound = false;
        /**
         * The page content as parsed, with operands followed by their operator, in stream order.
         */
        private List<Object> tokens;
        private PDPage page;
        /**
         * The rebuilt list that getUpdatedContentStream writes out; it is null until processPage
         * runs.
         */
        private List<Object> newTokens;

        public ImageRemovalEngine(PDPage page, int pageNumber, String imageIdToRemove) 
        {
            this.page = page;
            this.pageNumber = pageNumber;
            this.imageIdToRemove = imageIdToRemove;
        }

        /**
         * Parses the page's content into tokens and rebuilds them; the stream returned by
         * getContents is closed straight away.
         */
        public void processPage(PDDocument document) throws IOException 
        {
            page.getContents().close();
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();

            tokens = parser.getTokens();
            processTokens(tokens);
        }

        private List<Object> parseTokens(COSStream cosStream) throws IOException 
        {
            PDFStreamParser parser = new PDFStreamParser(cosStream);
            parser.parse();
            return parser.getTokens();
        }

        /**
         * Collects operands until an operator arrives, then copies the operator and its operands
         * into newTokens. A Do whose image identifier matches is dropped along with its operands.
         * The current transformation matrix is tracked through cm, q and Q.
         */
        private void processTokens(List<Object> tokens) throws IOException 
        {
            newTokens = new ArrayList<>();
            Stack<GraphicsState> gsStack = new Stack<>();
            GraphicsState gs = new GraphicsState();

            List<Object> operands = new ArrayList<>();

            for (int i = 0; i < tokens.size(); i++) 
            {
                Object token = tokens.get(i);

                if (token instanceof COSBase) 
                {
                    operands.add(token);
                }
                else if (token instanceof Operator) 
                {
                    Operator op = (Operator) token;
                    String opName = op.getName();

                    if ("cm".equals(opName)) 
                    {
                        // Modify current transformation matrix (CTM)
                        if (operands.size() >= 6) 
                        {
                            // The six values are read from the end of the operand list; any extra
                            // leading operands are still copied with the operator.
                            float a = getFloat(operands.get(operands.size() - 6));
                            float b = getFloat(operands.get(operands.size() - 5));
                            float c = getFloat(operands.get(operands.size() - 4));
                            float d = getFloat(operands.get(operands.size() - 3));
                            float e = getFloat(operands.get(operands.size() - 2));
                            float f = getFloat(operands.get(operands.size() - 1));
                            Matrix matrix = new Matrix(a, b, c, d, e, f);
                            gs.ctm = gs.ctm.multiply(matrix);
                        }
                        else 
                        {
                            Debug.println("Not enough operands for 'cm' operator");
                        }
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    } 
                    else if ("q".equals(opName)) 
                    {
                        // Save graphics state
                        gsStack.push(new GraphicsState(gs));
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    }  
                    else if ("Q".equals(opName)) 
                    {
                        // Restore graphics state
                        if (!gsStack.isEmpty()) 
                        {
                            // On underflow, the Q is still copied, so the rewritten stream keeps
                            // the original's q/Q pairs.
                            gs = gsStack.pop();
                        } 
                        else 
                        {
                            Debug.println("Graphics state stack underflow");
                        }
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    } 
                    else if ("Do".equals(opName)) 
                    {
                        // Draw XObject
                        if (!operands.isEmpty()) 
                        {
                            // The XObject name is the last operand; a non-name there throws
                            // ClassCastException out of processPage.
                            COSName objectName = (COSName) operands.get(operands.size() - 1);
                            PDXObject xobject = page.getResources().getXObject(objectName);

                            if (xobject instanceof PDImageXObject) 
                            {
                                PDImageXObject image = (PDImageXObject) xobject;

                                // The counter increases before the comparison, so every image
                                // drawn advances it, and an image drawn twice gets two counters.
                                // Because of this, at most one Do can match in a run.
                                RemoveImagesFromPDF.imageCounter++;
                                String generatedId = generateImageIdentifier(image, pageNumber, RemoveImagesFromPDF.imageCounter);

                                Debug.println("\nFound image on page " + pageNumber);
                                Debug.println("Generated Image ID: " + generatedId);

                                if (generatedId.equals(imageIdToRemove)) 
                                {
                                    // Skip adding 'Do' operator and operand to newTokens
                                    imageFound = true;
                                    // Nothing is added to newTokens on this branch, which is how
                                    // the Do and its name operand disappear from the output.
                                    Debug.println("Image matches the ID to remove. Removing image...");
                                }
                                else 
                                {
                                    newTokens.addAll(operands);
                                    newTokens.add(token);
                                }
                            }
                            else 
                            {
                                newTokens.addAll(operands);
                                newTokens.add(token);
                            }
                        }
                        else 
                        {
                            // A Do with no operands is not copied, because only the branches above
                            // add the token.
                            Debug.println("No operand found for 'Do' operator");
                        }
                        operands.clear();
                    }
                    else 
                    {
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    }
                }
                else 
                {
                    // Tokens that are neither COSBase nor Operator also discard pending operands,
                    // leaving both out of the output.
                    operands.clear();
                }
            }
        }

        /**
         * Throws IllegalArgumentException for any non-number, for example a name where cm expects
         * a number; the exception escapes processPage.
         */
        private float getFloat(Object obj) 
        {
            if (obj instanceof COSNumber)
            {
                return ((COSNumber) obj).floatValue();
            }
            else
            {
                throw new IllegalArgumentException("Expected COSNumber but got " + obj.getClass().getSimpleName());
            }
        }

        public boolean isImageFound() 
        {
            return imageFound;
        }

        /**
         * Writes newTokens back to content-stream syntax; it needs processPage to have run first,
         * since newTokens starts out null.
         */
        public byte[] getUpdatedContentStream() throws IOException 
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ContentStreamWriter writer = new ContentStreamWriter(out);
            writer.writeTokens(newTokens);
            return out.toByteArray();
        }
        
        /**
         * Example: page 1, a 322x322 image with 8 bits per component drawn first gives
         * Page1_Size(322x322)_BitsPerComponent(8)_ImageCounter(1), the value main looks for.
         * Identical images on one page differ only by the counter.
         */
        static String generateImageIdentifier(PDImageXObject image, int pageNumber, int imageCounter) 
        {
            int width = image.getWidth();
            int height = image.getHeight();

            // Get additional image attributes as needed
            int bitsPerComponent = image.getBitsPerComponent();

            // Debugging statements
            Debug.println("\nGenerating image identifier...");
            Debug.println("Page Number: " + pageNumber);
            Debug.println("Image Width: " + width);
            Debug.println("Image Height: " + height);
            Debug.println("Image Counter: " + imageCounter);
            Debug.println("Bits Per Component: " + bitsPerComponent);

            // Generate the identifier
            return String.format("Page%d_Size(%dx%d)_BitsPerComponent(%d)_ImageCounter(%d)", pageNumber, width, height, bitsPerComponent, imageCounter);
        }

        // Inner class to represent the graphics state
        private static class GraphicsState 
        {
            /**
             * Starts as the identity and is combined with each cm matrix.
             */
            Matrix ctm;

            public GraphicsState() 
            {
                ctm = new Matrix();
            }

            public GraphicsState(GraphicsState other) 
            {
                // Copies the matrix so later cm operators cannot change the state that Q restores.
                ctm = other.ctm.clone();
            }
        }
    }
}
