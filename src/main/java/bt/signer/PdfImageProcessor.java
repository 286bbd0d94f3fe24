/*
 * Finds a QR code inside an image placed on a PDF page and gives its position in the page's point
 * units. processImage takes an ImageWrapper holding the bitmap, its hash, its placement matrix and
 * its bounds in points. It breaks the matrix down to get a rotation hint and asks the injected
 * QRCodeProcessor to decode the bitmap. If that fails on a non-square bitmap, it tries again on a
 * copy padded to a white square. A hit goes through processQrCodeResult, which maps the pixel
 * rectangle into the bounds with convertQrRectToPdf and wraps the outcome in an ImageDataDump; a
 * miss is stored in qrCodeCache under the image hash with a null value.
 */
package bt.signer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.util.Matrix;

public class PdfImageProcessor 
{
    /**
     * Used by every detection attempt; the constructor refuses null, so tryDetectQrCode calls it
     * without a check.
     */
    private final QRCodeProcessor qrCodeProcessor;
    /**
     * Keyed by image hash; processImage writes a null value here for each image where no QR code
     * was found.
     */
    private final Map<String, ImageDataDump> qrCodeCache = new HashMap<>();
    
    // Constructor requiring QRCodeProcessor injection
    public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) 
    {
        if (qrCodeProcessor == null) 
        {
            throw new IllegalArgumentException("QRCodeProcessor cannot be null");
        }
        this.qrCodeProcessor = qrCodeProcessor;
    }
    
    /**
     * Mutable holder for one placed image. processImage changes it in place: it fills imageWidth
     * and imageHeight from the bitmap and swaps a null matrix for the identity.
     */
    public static class ImageWrapper
    {
        public BufferedImage image;
        public String hash;
        public float imageWidth;
        public float imageHeight;
        public Rectangle2D.Float bounds;
        public Matrix transformationMatrix;
        /**
         * When set, processImage passes a 0 angle hint to the decoder, while the stored angle and
         * the coordinate mapping still use the matrix angle.
         */
        public boolean isRotationZeroed;
        public boolean isTransformed;

        public ImageWrapper(BufferedImage image, String hash, Matrix transformationMatrix, float x, float y, float width, float height)
        {
            this.image = image;
            this.hash = hash;
            this.transformationMatrix = transformationMatrix;
            // Values are in page points; processImage skips any image whose width here is under
            // 10.
            this.bounds = new Rectangle2D.Float(x, y, width, height);
            isTransformed = false;
        }

        public void setBounds(Rectangle2D.Float bounds)
        {
            this.bounds = bounds;
        }

        public Rectangle2D.Float getBounds()
        {
            return this.bounds;
        }
    }
    
    // Detected QR code data for an image
    public class ImageDataDump 
    {
        private final ImageWrapper image;
        /**
         * In page points, as produced by convertQrRectToPdf; both the constructor and
         * setQRCodeRectangle keep it non-null.
         */
        private Rectangle2D qrCodeRectangle;
        /**
         * One-based; the constructor rejects 0 and negatives.
         */
        private final int page;
        /**
         * The matrix rotation in degrees as atan2 returns it, so between -180 and 180, not rounded
         * to a quarter turn.
         */
        private final float angle;
        /**
         * True when the QR rectangle's area is at least 95% of the image bounds' area.
         */
        private final boolean isFullImage;
        private String imageIdentifier;

        /**
         * Throws IllegalArgumentException for a null image, a null rectangle or a page below 1;
         * the identifier is not checked and may be empty or null.
         */
        public ImageDataDump(ImageWrapper image, Rectangle2D qrCodeRectangle, int page, float angle, boolean isFullImage, String imageIdentifier) 
        {
            if (image == null || qrCodeRectangle == null) 
            {
                throw new IllegalArgumentException("Image and QR Code Rectangle cannot be null");
            }
            if (page <= 0) 
            {
                throw new IllegalArgumentException("Page number must be greater than zero");
            }

            this.image = image;
            this.qrCodeRectangle = qrCodeRectangle;
            this.page = page;
            this.angle = angle;
            this.isFullImage = isFullImage;
            this.imageIdentifier = imageIdentifier;
        }

        public ImageWrapper getImage() 
        {
            return image;
        }

        public Rectangle2D getQRCodeRectangle() 
        {
            return qrCodeRectangle;
        }

        public int getPage() 
        {
            return page;
        }

        public float getAngle() 
        {
            return angle;
        }

        public boolean isFullImage() 
        {
            return isFullImage;
        }

        public String getImageIdentifier() 
        {
            return imageIdentifier;
        }
        
        public void setImageIdentifier(String imageIdentifier) {
            this.imageIdentifier = imageIdentifier;
        }

        // Method to set a new QR Code Rectangle
        public void setQRCodeRectangle(Rectangle2D qrCodeRectangle) 
        {
            if (qrCodeRectangle == null) 
            {
                throw new IllegalArgumentException("QR Code Rectangle cannot be null");
            }
            this.qrCodeRectangle = qrCodeRectangle;
        }

        @Override
        public String toString() 
        {
            // ImageWrapper does not override toString, so the image shows as class name and hash
            // code, not its fields.
            return "ImageDataDump{" +
                   "image=" + image +
                   ", qrCodeRectangle=" + qrCodeRectangle +
                   ", page=" + page +
                   ", angle=" + angle +
                   ", isFullImage=" + isFullImage +
                   ", imageIdentifier='" + imageIdentifier + '\'' +
                   '}';
        }
    }
    
    // Helper class to store decomposed matrix components
    public static class MatrixComponents
    {
        public double scaleX;
        public double scaleY;
        /**
         * An angle in radians from atan2(shearX, scaleY), not a raw matrix entry.
         */
        public double shear;
        /**
         * Counter-clockwise, between -180 and 180.
         */
        public double rotationAngleDegrees;

        public MatrixComponents(double scaleX, double scaleY, double shear, double rotationAngleDegrees) 
        {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.shear = shear;
            this.rotationAngleDegrees = rotationAngleDegrees;
        }
    }
    
    /**
     * Returns a detection for one image, or null when the image is under 10 points wide, no QR
     * code is found, or anything throws. currentPage must be 1 or more, or the ImageDataDump
     * constructor throws and the result is also null.
     */
    public ImageDataDump processImage(ImageWrapper imageWrapper, int currentPage, int pageHeight, String srcPdf)
    {
        try
        {
            // The width comes from the placement bounds in points, so small or thin images are
            // dropped before any decoding.
            if(imageWrapper.bounds.width < 10.0f)
            {
                return null;
            }
            String imageHash = imageWrapper.hash;
            BufferedImage originalBitmap = imageWrapper.image;
            // Pixel size, kept apart from the point size in bounds; the square test and the
            // scaling below both rely on it.
            imageWrapper.imageWidth = originalBitmap.getWidth();
            imageWrapper.imageHeight = originalBitmap.getHeight();

            // Get the transformation matrix
            if (imageWrapper.transformationMatrix == null) 
            {
                // The identity gives decomposeMatrix a 0 degree angle and lets the later mapping
                // use the bounds as they are.
                Debug.println("Warning: transformationMatrix is null. Assigning identity matrix.");
                imageWrapper.transformationMatrix = new Matrix(); // Default identity matrix
            }

            // Decompose the transformation matrix
            MatrixComponents components = decomposeMatrix(imageWrapper.transformationMatrix);
            
            Debug.printf("ScaleX: %.2f, ScaleY: %.2f, Rotation: %.2f%n",components.scaleX, components.scaleY, components.rotationAngleDegrees);
            
            // Example: a matrix with a=0, b=1 gives atan2(1, 0) = 90 degrees, which is passed as
            // the hint.
            float angleHint = (float) components.rotationAngleDegrees;
            
            if(imageWrapper.isRotationZeroed)
            {
                angleHint = 0;
            }

            // Attempt to detect QR code
            QRCodeResult qrDetectionResult = tryDetectQrCode(originalBitmap, (int)imageWrapper.imageWidth, (int)imageWrapper.imageHeight, angleHint);

            // Tells convertQrRectToPdf that the pixel coordinates are relative to the padded
            // square and must be shifted back.
            boolean convertedToUniform = false;

            // The retry runs only for non-square bitmaps, since padding a square one changes
            // nothing; if it also fails, the miss is still recorded below.
            if(!qrDetectionResult.isQrCodeFound && isNonUniform(imageWrapper))
            {
                // Try padding image to square
                BufferedImage uniformImage = padToSquare(originalBitmap);
                qrDetectionResult = tryDetectQrCode(uniformImage, uniformImage.getWidth(), uniformImage.getHeight(), angleHint);
                convertedToUniform = true;
            }

            if (qrDetectionResult.isQrCodeFound) 
            {
                return processQrCodeResult(qrDetectionResult, imageWrapper, convertedToUniform, currentPage, pageHeight, srcPdf);
            }
            else
            {
                // HashMap accepts null values, so containsKey can tell a known miss from an image
                // not seen before.
                qrCodeCache.put(imageHash, null); 
            }
        }
        catch(Exception e)
        {
            // Any failure, including one from the decoder or from ImageDataDump's checks, becomes
            // a log line and a null return.
            Debug.error("Error processing image: " + e.getMessage());         
        }
        
        return null;
    }
    
    /**
     * Centres the bitmap on a white square whose side is the larger dimension. Example: 300x200
     * becomes 300x300 with posX 0 and posY 50, so a QR code found at y=80 in the square is at y=30
     * in the original. TYPE_CUSTOM becomes RGB because BufferedImage cannot be constructed with
     * TYPE_CUSTOM.
     */
    private BufferedImage padToSquare(BufferedImage originalImage)
    {
        // Get the original dimensions
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        // Determine the new square size (use the larger dimension)
        int squareSize = Math.max(originalWidth, originalHeight);

        // Create a new square image
        BufferedImage squareImage = new BufferedImage(squareSize, squareSize,
                originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : originalImage.getType());

        // Get Graphics2D object for drawing
        Graphics2D graphics = squareImage.createGraphics();

        // Fill with white background
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, squareSize, squareSize);

        // Calculate offsets for centering the original image
        int posX = (squareSize - originalWidth) / 2;
        // Integer halving puts any odd leftover pixel on the right or bottom; convertQrRectToPdf
        // uses the same formula, so the offsets match.
        int posY = (squareSize - originalHeight) / 2;

        // Draw the original image onto the square image
        graphics.drawImage(originalImage, posX, posY, null);

        // Clean up
        graphics.dispose();

        return squareImage;
    }
    
    // Helper method to check if image is non-uniform
    private boolean isNonUniform(ImageWrapper imageWrapper) 
    {
        // Compares the pixel sizes that processImage fills in, so it must run after those fields
        // are set.
        return imageWrapper.imageWidth != imageWrapper.imageHeight;
    }
    
    // Attempt to detect the QR code using the injected QRCodeProcessor
    private QRCodeResult tryDetectQrCode(BufferedImage bitmap, int width, int height, float angleHint) 
    {
        // Only the bitmap and the angle hint reach the decoder; the false argument is passed as
        // given.
        QRCodeResult result = qrCodeProcessor.decodeImage(bitmap, false, angleHint);
        // Overwrites the decoder's own flag, so a result that has text without a rectangle, or a
        // rectangle without text, counts as a miss.
        result.isQrCodeFound = (result.qrText != null && result.qrCodeRect != null);
        return result;
    }
    
    // Helper method to convert QR Code result to ImageDataDump
    private ImageDataDump processQrCodeResult(QRCodeResult qrDetectionResult, ImageWrapper imageWrapper, boolean convertedToUniform
                                , int currentPage, int pageHeight, String srcPdf)
    {
        // Get QR code rectangle from detection result (Pixel-Based Rectangle)
        Rectangle qrPixelRect = qrDetectionResult.qrCodeRect;
        
        // Decompose the transformation matrix 
        Matrix matrix = imageWrapper.transformationMatrix;
        // The matrix is broken down again instead of reusing the hint, so the stored angle is the
        // matrix angle even when isRotationZeroed forced a 0 hint.
        MatrixComponents components = decomposeMatrix(matrix);
        
        // Display decomposed components
        Debug.println("Decomposed Matrix Components: ScaleX: " + String.format("%.2f", components.scaleX) +
                               ", ScaleY: " + String.format("%.2f", components.scaleY) +
                               ", Shear: " + String.format("%.2f", components.shear) +
                               ", Rotation Angle (Degrees): " + String.format("%.2f", components.rotationAngleDegrees));

        float toPassRotation = (float)components.rotationAngleDegrees;

        // Convert QR code rectangle from pixel coordinates to PDF coordinates
        Rectangle2D pdfQrCodeRect = convertQrRectToPdf(
                qrPixelRect,
                imageWrapper.bounds,
                pageHeight,
                (int)imageWrapper.imageWidth,
                (int)imageWrapper.imageHeight,
                convertedToUniform,
                toPassRotation
        );

        // Determine if this QR code covers the entire image
        boolean isFullImage =  determineIfFullImageQrCode(pdfQrCodeRect, imageWrapper.bounds);
        
        // The page must be at least 1 or the constructor throws, so currentPage is 1-based. The
        // identifier starts empty and is filled in later through setImageIdentifier.
        // Return the ImageDataDump object with PDF coordinates 
        return new ImageDataDump(imageWrapper, pdfQrCodeRect, currentPage, toPassRotation,
                isFullImage, "");
    }
    
    /**
     * Compares areas only, not position. Example: a 95x95 QR in 97x97 bounds gives 9025/9409 ≈
     * 0.959, which counts as full. Zero-height bounds make the ratio Infinity (true) or NaN
     * (false).
     */
    private boolean determineIfFullImageQrCode(Rectangle2D qrCodeRect, Rectangle2D bounds)
    {
        double qrArea = qrCodeRect.getWidth() * qrCodeRect.getHeight();
        double imageArea = bounds.getWidth() * bounds.getHeight();

        // 95% coverage is considered full image
        return (qrArea / imageArea) >= 0.95;
    }
  
    /**
     * Maps a pixel rectangle from the decoded bitmap into the image's bounds, treating the
     * placement as turned by a multiple of 90 degrees; other angles are rounded to the nearest
     * one. The y result grows in the same direction as bounds.getY() and is not flipped against
     * the page height here.
     */
    public static Rectangle2D convertQrRectToPdf(Rectangle qrPixelRect, Rectangle2D bounds, float pageHeight, int imageWidth, int imageHeight, boolean convertedToUniform, float rotationDegrees)
    {
        // Compute scale for the reference space; after a quarter turn the image height lies along x
        boolean quarterTurn = Math.round(rotationDegrees / 90) % 2 != 0;
        // Example: bounds of 200x100 points for a 400x200 pixel image at 0 degrees give 0.5 points
        // per pixel on each axis. At 90 degrees, the 200 pixel height spans the 200 point width,
        // giving 1.0 on x and 0.25 on y.
        double pointsPerPixelX = bounds.getWidth() / (quarterTurn ? imageHeight : imageWidth);
        double pointsPerPixelY = bounds.getHeight() / (quarterTurn ? imageWidth : imageHeight);

        // Take off the padding if converted to uniform
        if (convertedToUniform) 
        {
            // padToSquare centred the image on a square of side max(width, height), so the
            // pixel offsets are moved back by that padding; the image's own scales stay.
            int squareSize = Math.max(imageWidth, imageHeight);
            qrPixelRect = new Rectangle(qrPixelRect.x - (squareSize - imageWidth) / 2, qrPixelRect.y - (squareSize - imageHeight) / 2,
                    qrPixelRect.width, qrPixelRect.height);
        }

        // Round rotation to nearest 90 degrees; the cases below turn clockwise as seen on the page
        int rotationAngle = Math.floorMod(-Math.round(rotationDegrees / 90) * 90, 360);

        // Map the qrPixelRect based on the rotation angle
        switch (rotationAngle) 
        {
            // rotationAngle negates the rounded quarter-turn count, then takes it mod 360: a
            // matrix angle of 90 gives -90 and then 270, so it lands in case 270. An angle of -90
            // lands in case 90, and 180 or -180 lands in case 180.
            case 0: // No rotation (0°)
            {
                // Simple mapping
                double qrPointsLeft = qrPixelRect.getX() * pointsPerPixelX + bounds.getX();
                double qrPointsTop = qrPixelRect.getY() * pointsPerPixelY + bounds.getY();
                double qrPointsWidth = qrPixelRect.getWidth() * pointsPerPixelX;
                double qrPointsHeight = qrPixelRect.getHeight() * pointsPerPixelY;
                return new Rectangle2D.Double(qrPointsLeft, qrPointsTop, qrPointsWidth, qrPointsHeight);
            }

            // Example with a 100x200 pixel image and a QR at x=10, y=20, 30x40: left =
            // (200-60)*pointsPerPixelX, top = 10*pointsPerPixelY, width = 40*pointsPerPixelX,
            // height = 30*pointsPerPixelY.
            case 90: // 90° rotation
            {
                // qrPixelRect parameters
                double rectX = qrPixelRect.getX();
                double rectY = qrPixelRect.getY();
                double rectWidth = qrPixelRect.getWidth();
                double rectHeight = qrPixelRect.getHeight();

                // bounds parameters
                double boundsX = bounds.getX();
                double boundsY = bounds.getY();

                // Rotation corrections
                double qrPointsLeft = (imageHeight - (rectY + rectHeight)) * pointsPerPixelX + boundsX;
                double qrPointsTop = rectX * pointsPerPixelY + boundsY;
                double qrPointsWidth = rectHeight * pointsPerPixelX; // Swap width and height
                double qrPointsHeight = rectWidth * pointsPerPixelY;
                
                return new Rectangle2D.Double(qrPointsLeft, qrPointsTop, qrPointsWidth, qrPointsHeight);
            }

            // A half turn keeps the axes, so there is no swap; each axis is mirrored, and the QR
            // box's far edge, measured from the opposite side, becomes its near edge.
            case 180: // 180° rotation
            {
                // qrPixelRect parameters
                double rectX = qrPixelRect.getX();
                double rectY = qrPixelRect.getY();
                double rectWidth = qrPixelRect.getWidth();
                double rectHeight = qrPixelRect.getHeight();

                // bounds parameters
                double boundsX = bounds.getX();
                double boundsY = bounds.getY();
                
                // Rotation corrections
                double qrPointsLeft = (imageWidth - (rectX + rectWidth)) * pointsPerPixelX + boundsX;
                double qrPointsTop = (imageHeight - (rectY + rectHeight)) * pointsPerPixelY + boundsY;
                double qrPointsWidth = rectWidth * pointsPerPixelX;
                double qrPointsHeight = rectHeight * pointsPerPixelY;
                
                return new Rectangle2D.Double(qrPointsLeft, qrPointsTop, qrPointsWidth, qrPointsHeight);
            }

            // The mirror image of case 90: x follows the pixel y directly, and y is measured back
            // from the pixel image's right edge using imageWidth, which lies along y after the
            // turn.
            case 270: // 270° rotation
            {
                // qrPixelRect parameters
                double rectX = qrPixelRect.getX();
                double rectY = qrPixelRect.getY();
                double rectWidth = qrPixelRect.getWidth();
                double rectHeight = qrPixelRect.getHeight();

                // bounds parameters
                double boundsX = bounds.getX();
                double boundsY = bounds.getY();
                
                // Rotation corrections
                double qrPointsLeft = rectY * pointsPerPixelX + boundsX;
                double qrPointsTop = (imageWidth - (rectX + rectWidth)) * pointsPerPixelY + boundsY;
                double qrPointsWidth = rectHeight * pointsPerPixelX; // Swap width and height
                double qrPointsHeight = rectWidth * pointsPerPixelY;
                
                return new Rectangle2D.Double(qrPointsLeft, qrPointsTop, qrPointsWidth, qrPointsHeight);
            }

            default: // Should not happen, but fallback to 0° rotation
            {
                double qrPointsLeft = qrPixelRect.getX() * pointsPerPixelX + bounds.getX();
                double qrPointsTop = qrPixelRect.getY() * pointsPerPixelY + bounds.getY();
                double qrPointsWidth = qrPixelRect.getWidth() * pointsPerPixelX;
                double qrPointsHeight = qrPixelRect.getHeight() * pointsPerPixelY;
                return new Rectangle2D.Double(qrPointsLeft, qrPointsTop, qrPointsWidth, qrPointsHeight);
            }
        }
    }
    
    /**
     * Rotation is the only component this class uses for decisions; scale and shear are logged and
     * carried along. Example: a=0, b=-1 gives atan2(-1, 0) = -90 degrees.
     */
    private MatrixComponents decomposeMatrix(Matrix transform)  
    {
        float scaleX = transform.getScalingFactorX();
        float scaleY = transform.getScalingFactorY();

        // Extract the shear components from the matrix
        float shearX = transform.getShearX();
        float shearY = transform.getShearY();

        // Calculate the rotation angle
        double rotationAngle = Math.atan2(shearY, transform.getValue(0, 0)); // atan2(b, a), counter-clockwise
        double rotationAngleDegrees = Math.toDegrees(rotationAngle);

        // Calculate the shear factor
        double shear = Math.atan2(shearX, scaleY);

        Debug.printf("Decomposed Matrix: ScaleX=%.2f, ScaleY=%.2f, Rotation=%.2f degrees, Shear=%.2f radians%n",
                           scaleX, scaleY, rotationAngleDegrees, shear);

        return new MatrixComponents(scaleX, scaleY, shear, rotationAngleDegrees);
    }

    
    /**
     * Returns SHA-256 as 64 lowercase hex characters; %02x keeps each byte's leading zero. Java
     * platforms are required to provide SHA-256, so the declared exception does not occur in
     * practice.
     */
    String getImageHash(byte[] imageBytes) throws NoSuchAlgorithmException 
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(imageBytes);
        
        // Convert hash to hex string for easier use
        StringBuilder hashString = new StringBuilder();
        for (byte b : hashBytes) 
        {
            hashString.append(String.format("%02x", b));
        }
        return hashString.toString();
    }
    
    /**
     * Builds a processor and an identity matrix, then discards both; any failure is logged instead
     * of rethrown.
     */
    public static void main(String args[]) throws Exception
    {
        try 
        {
            // Instantiate the QRCodeProcessor
            QRCodeProcessor qrCodeProcessor = new QRCodeProcessor();

            // Create an instance of PdfImageProcessor
            new PdfImageProcessor(qrCodeProcessor);

            new Matrix(1, 0, 0, 1, 0, 0);
        }
        catch (Exception e) 
        {
            Debug.println("An error occurred during testing: " + e.getMessage());
        }
    }
}
