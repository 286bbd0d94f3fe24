package bt.signer;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class BTPDFA3bIntentHandler{
	
	// Anchor resources for ICC profiles
    private static final String ICC_RGB_PROFILE_RESOURCE = "/sRGB2014.icc";
    private static final String ICC_CMYK_PROFILE_RESOURCE = "/USWebCoatedSWOP.icc";

	
    /**
     * Returns the first output intent that has a profile, by its component count: 3 gives "RGB", 4
     * gives "CMYK", 2 gives "Other Color Space: 2 components". Later intents are not examined once
     * one has a profile.
     */
    public static String determinePrimaryColorSpace(PDDocument document) throws IOException {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        List<PDOutputIntent> outputIntents = catalog.getOutputIntents();

        // An empty or profile-less intent list falls through to the resource scan below.
        if (!outputIntents.isEmpty()) {
            for (PDOutputIntent intent : outputIntents) {
                COSStream destOutputProfile = intent.getDestOutputIntent();
                if (destOutputProfile != null) {
                    // Reading the embedded profile can fail on a malformed stream; that error is
                    // not caught here and leaves the method.
                    ICC_Profile iccProfile;
                    try (InputStream profileStream = destOutputProfile.createInputStream()) {
                        iccProfile = ICC_Profile.getInstance(profileStream);
                    }
                    int numComponents = iccProfile.getNumComponents();
                    if (numComponents == 3) {
                        return "RGB";
                    } else if (numComponents == 4) {
                        return "CMYK";
                    } else {
                        return "Other Color Space: " + numComponents + " components";
                    }
                }
            }
        }

        // Fallback to scanning the page resources if no OutputIntent profile is found
        return guessPrimaryColorSpace(document);
    }

    /**
     * Counts named color spaces and image color spaces per page; ICC-based, indexed and other
     * spaces add to no count, and form XObjects are not descended into.
     */
    private static String guessPrimaryColorSpace(PDDocument document) throws IOException {
        int cmykCount = 0;
        int rgbCount = 0;
        int grayCount = 0;

        for (PDPage page : document.getPages()) {
            // A page with no resources dictionary has no colour spaces to count.
            PDResources resources = page.getResources();
            if (resources == null) {
                continue;
            }

            // Scan ColorSpace resources
            for (COSName colorSpaceName : resources.getColorSpaceNames()) {
                PDColorSpace colorSpace = resources.getColorSpace(colorSpaceName);
                if (colorSpace instanceof PDDeviceCMYK) {
                    cmykCount++;
                } else if (colorSpace instanceof PDDeviceRGB) {
                    rgbCount++;
                } else if (colorSpace instanceof PDDeviceGray) {
                    grayCount++;
                }
            }

            // Scan XObject images for ColorSpaces
            for (COSName xObjectName : resources.getXObjectNames()) {
                PDXObject xObject = resources.getXObject(xObjectName);
                if (xObject instanceof PDImageXObject) {
                    PDImageXObject image = (PDImageXObject) xObject;
                    PDColorSpace colorSpace = image.getColorSpace();
                    if (colorSpace instanceof PDDeviceCMYK) {
                        cmykCount++;
                    } else if (colorSpace instanceof PDDeviceRGB) {
                        rgbCount++;
                    } else if (colorSpace instanceof PDDeviceGray) {
                        grayCount++;
                    }
                }
            }
        }

        // Return the most frequent color space
        if (cmykCount > rgbCount && cmykCount > grayCount) {
            return "CMYK";
        } else if (rgbCount > cmykCount && rgbCount > grayCount) {
            return "RGB";
        } else if (grayCount > cmykCount && grayCount > rgbCount) {
            return "Gray";
        } else {
            return "Unknown";
        }
    }
	
	/**
	 * The boolean picks the bundled CMYK profile when true and the sRGB profile otherwise; a
	 * missing resource raises IllegalArgumentException rather than IOException.
	 */
	public static PDICCBased createICCBasedColorSpace(PDDocument doc, boolean isCMYK) throws IOException {
	    // Load the ICC profile from the resources
	    String iccProfilePath = isCMYK ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;
	    // The path starts with a slash, so it resolves from the classpath root rather than this
	    // class's package; try-with-resources closes the stream even when the null check throws.
	    try (InputStream iccProfile = BTPDFA3bIntentHandler.class.getResourceAsStream(iccProfilePath)) {
	        if (iccProfile == null) {
	            throw new IllegalArgumentException("ICC profile not found in resources: " + iccProfilePath);
	        }

	        // Convert InputStream to byte array
	        byte[] profileBytes = toByteArray(iccProfile);

	        // Create a COSStream and write the profile bytes
	        COSStream cosStream = doc.getDocument().createCOSStream();
	        try (OutputStream outputStream = cosStream.createOutputStream()) {
	            outputStream.write(profileBytes);
	        }

	        // Create an ICC-based color space
	        COSArray iccArray = new COSArray();
	        // As in createICCArray: the /ICCBased name first, then the profile stream with its N.
	        cosStream.setInt(COSName.N, isCMYK ? 4 : 3);
	        iccArray.add(COSName.ICCBASED);
	        iccArray.add(cosStream);
	        // PDICCBased.create takes a resources argument; a fresh empty one is passed, so the
	        // result is not tied to any page's resource dictionary.
	        return PDICCBased.create(iccArray, new PDResources());
	    }
	}

	// Helper method to convert InputStream to byte array
	private static byte[] toByteArray(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int bytesRead;
	    while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
	        byteArrayOutputStream.write(buffer, 0, bytesRead);
	    }
	    return byteArrayOutputStream.toByteArray();
	}

    /**
     * Order matters: the component check runs before any page, annotation or form resource is
     * changed, so a mismatched profile leaves the document untouched.
     */
    public void setDefaultRGBColorSpace(PDDocument doc) throws IOException {
        // Load the ICC profile for RGB
    	try (InputStream colorProfile = getClass().getResourceAsStream(ICC_RGB_PROFILE_RESOURCE)) {

            if (colorProfile == null) {
                throw new IllegalArgumentException("RGB ICC profile not found in resources: " + ICC_RGB_PROFILE_RESOURCE);
            }

            // Create the ICC color space
            COSArray iccArray = createICCArray(doc, colorProfile, false);
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());

            // Check the ICC profile components
            checkICCProfileComponents(iccBased, true);

            // Apply the ICC color space to page resources
            updatePageResources(doc, COSName.DEFAULT_RGB, iccBased);

            // Set RGB color space for annotations and form fields
            setRGBColorSpaceForAnnotations(doc, iccBased);
            setRGBColorSpaceForFormFields(doc, iccBased);
        }
    }


	/**
	 * Unlike the RGB variant, annotations and AcroForm default resources are not updated here,
	 * only page resources.
	 */
	public void setDefaultCMYKColorSpace(PDDocument doc) throws IOException {
	    // Load the ICC profile for CMYK
	    try (InputStream colorProfile = getClass().getResourceAsStream(ICC_CMYK_PROFILE_RESOURCE)) {
	        if (colorProfile == null) {
	            throw new IllegalArgumentException("CMYK ICC profile not found in resources: " + ICC_CMYK_PROFILE_RESOURCE);
	        }

	        // Create the ICC color space
	        COSArray iccArray = createICCArray(doc, colorProfile, true);
	        PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());

	        // Check the ICC profile components
	        checkICCProfileComponents(iccBased, false);

	        // Apply the ICC color space to page resources
	        updatePageResources(doc, COSName.DEFAULT_CMYK, iccBased);
	    }
	}
	
	// Helper method to check the components in the ICC profile
	public void checkICCProfileComponents(PDICCBased iccBased, boolean isRGB) {
	    // Expected number of components for RGB or CMYK
	    int expectedComponents = isRGB ? 3 : 4;

	    // The count comes from the parsed profile; the N value written by createICCArray does not
	    // override a profile that really has a different count.
	    if (iccBased.getNumberOfComponents() != expectedComponents) {
	        throw new IllegalArgumentException("ICC Profile does not match expected component count: " + expectedComponents);
	    }
	}

	// Set RGB color space for annotations
	public void setRGBColorSpaceForAnnotations(PDDocument doc, PDICCBased iccBased) throws IOException {
	    for (PDPage page : doc.getPages()) {
	        for (PDAnnotation annot : page.getAnnotations()) {
	            PDAppearanceDictionary appearanceDictionary = annot.getAppearance();
	            if (appearanceDictionary != null) {
	                PDAppearanceStream appearanceStream = getAppearanceStream(appearanceDictionary);
	                if (appearanceStream != null) {
	                    PDResources resources = ensureResourcesExist(appearanceStream);
	                    resources.put(COSName.DEFAULT_RGB, iccBased);
	                }
	            }
	        }
	    }
	}

	// Set RGB color space for form fields
	public void setRGBColorSpaceForFormFields(PDDocument doc, PDICCBased iccBased) throws IOException {
	    PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
	    if (acroForm != null) {
	        // A form without default resources is left as is; no dictionary is created for it.
	        PDResources resources = acroForm.getDefaultResources();
	        if (resources != null) {
	            resources.put(COSName.DEFAULT_RGB, iccBased);
	        }
	    }
	}

	// Set OutputIntent for RGB or CMYK
	public void setOutputIntent(PDDocument doc, boolean isCmyk) throws IOException {
	    PDDocumentCatalog catalog = doc.getDocumentCatalog();
	    String iccProfileResource = isCmyk ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

	    // Clear existing output intents
	    catalog.setOutputIntents(new ArrayList<>());

	    // The profile is opened twice because the first stream is consumed into the color space
	    // array and the intent needs its own unread copy.
	    try (InputStream colorProfileForICC = getClass().getResourceAsStream(iccProfileResource)) {
	        if (colorProfileForICC == null) {
	            throw new IllegalArgumentException("ICC profile not found: " + iccProfileResource);
	        }

	        // Create the ICC color space
	        COSArray iccArray = createICCArray(doc, colorProfileForICC, isCmyk);
	        PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());

	        // Check ICC profile components
	        int expectedComponents = isCmyk ? 4 : 3;
	        if (iccBased.getNumberOfComponents() != expectedComponents) {
	            throw new IllegalArgumentException("Mismatch in ICC profile component count. Expected: " + expectedComponents
	                + ", Found: " + iccBased.getNumberOfComponents());
	        }

	        // Add OutputIntent if the component count matches
	        try (InputStream colorProfileForIntent = getClass().getResourceAsStream(iccProfileResource)) {
	            if (colorProfileForIntent == null) {
	                throw new IllegalArgumentException("ICC profile not found for OutputIntent: " + iccProfileResource);
	            }

	            // The resulting intent's info, condition and identifier strings are fixed text
	            // chosen by isCmyk and are not read from the loaded profile.
	            PDOutputIntent outputIntent = new PDOutputIntent(doc, colorProfileForIntent);
	            outputIntent.setInfo(isCmyk ? "ISO Coated v2 300% (ECI)" : "sRGB IEC61966-2.1");
	            outputIntent.setOutputConditionIdentifier(isCmyk ? "ISO Coated v2 300% (ECI)" : "sRGB IEC61966-2.1");
	            outputIntent.setOutputCondition(isCmyk ? "ISO Coated v2 300% (ECI)" : "sRGB IEC61966-2.1");
	            outputIntent.setRegistryName("http://www.color.org");
	            catalog.addOutputIntent(outputIntent);
	        }
	    }
	}

	// Helper method to create ICC color space array
	public COSArray createICCArray(PDDocument doc, InputStream colorProfile, boolean isCmyk) throws IOException {
	    // The caller's input stream is read into the document here; the caller remains responsible
	    // for closing it.
	    PDStream iccStream = new PDStream(doc, colorProfile);
	    COSStream cosStream = iccStream.getCOSObject();
	    cosStream.setInt(COSName.N, isCmyk ? 4 : 3); // Set N based on CMYK or RGB

	    COSArray iccArray = new COSArray();
	    iccArray.add(COSName.ICCBASED);
	    iccArray.add(cosStream);

	    return iccArray;
	}


    /**
     * Sets DefaultRGB in this dictionary and then walks form XObjects, which call back here, so
     * nested forms get the same default; a form that reaches itself would recurse without end.
     */
    public void setDefaultRGBInResources(PDResources resources, PDICCBased iccBased) throws IOException {
        if (resources == null) {
            return; // No resources to set
        }

        // Set RGB ICC as the default color space for this resource dictionary
        resources.put(COSName.DEFAULT_RGB, iccBased);

        // Process XObjects
        processXObjects(resources, iccBased);

        // Process Patterns
        processPatterns(resources, iccBased);

        // Process Shading
        processShading(resources, iccBased);
    }
	

    public boolean usesDeviceCMYK(PDDocument document) throws IOException {
        for (PDPage page : document.getPages()) {
            if (resourcesUseDeviceCMYK(page.getResources())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short-circuits on the first hit, checking named color spaces, then XObjects, then tiling
     * patterns.
     */
    public boolean resourcesUseDeviceCMYK(PDResources resources) throws IOException {
        if (resources == null) return false;

        return checkColorSpacesForDeviceCMYK(resources) ||
               checkXObjectsForDeviceCMYK(resources) ||
               checkPatternsForDeviceCMYK(resources);
    }

    public boolean isDeviceCMYK(PDColorSpace cs) throws IOException {
        if (cs == null) return false;
        // ICC-based spaces with four components count as CMYK here too, not only the DeviceCMYK
        // family.
        return (cs instanceof PDDeviceCMYK) ||
               (cs instanceof PDICCBased && ((PDICCBased) cs).getNumberOfComponents() == 4);
    }

    // Helper method to update page resources with the ICC color space
    private void updatePageResources(PDDocument doc, COSName colorSpaceName, PDICCBased iccBased) throws IOException {
        for (PDPage page : doc.getPages()) {
            PDResources resources = ensureResourcesExist(page);
            resources.put(colorSpaceName, iccBased);
        }
    }

    private PDResources ensureResourcesExist(PDPage page) {
        PDResources resources = page.getResources();
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return resources;
    }

    private PDResources ensureResourcesExist(PDAppearanceStream appearanceStream) {
        PDResources resources = appearanceStream.getResources();
        if (resources == null) {
            resources = new PDResources();
            appearanceStream.setResources(resources);
        }
        return resources;
    }


    private void processXObjects(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                PDFormXObject formXObject = (PDFormXObject) xObject;
                PDResources xObjectResources = formXObject.getResources();
                if (xObjectResources != null) {
                    setDefaultRGBInResources(xObjectResources, iccBased);
                }
            }
        }
    }

    /**
     * Matches only device spaces of the requested kind; ICC-based and gray spaces always return
     * false.
     */
    private boolean isDeviceColorSpace(PDColorSpace colorSpace, boolean isRGB) throws IOException {
        if (colorSpace instanceof PDDeviceRGB && isRGB) {
            return true;
        }
        if (colorSpace instanceof PDDeviceCMYK && !isRGB) {
            return true;
        }
        return false;
    }


    private void processPatterns(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            if (pattern instanceof PDTilingPattern) {
                PDResources patternResources = ((PDTilingPattern) pattern).getResources();
                if (patternResources != null) {
                    // The RGB flag is derived from the profile: 3 components replaces DeviceRGB,
                    // anything else targets DeviceCMYK.
                    replaceColorSpacesInResources(patternResources, iccBased, iccBased.getNumberOfComponents() == 3);
                }
            }
        }
    }

    /**
     * Mutually recursive with processPatterns through nested forms and tiling patterns; cyclic
     * references between forms or patterns would not terminate.
     */
    private void replaceColorSpacesInResources(PDResources resources, PDICCBased iccBased, boolean isRGB) throws IOException {
        if (resources == null) {
            return;
        }

        // Replace DeviceRGB or DeviceCMYK with ICC-based color space
        COSName defaultColorSpace = isRGB ? COSName.DEFAULT_RGB : COSName.DEFAULT_CMYK;
        // The ICC space is stored as the default colour space, so content that selects the device
        // space with this dictionary in force is drawn in the ICC space.
        resources.put(defaultColorSpace, iccBased);

        // Process XObjects
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                // Recursively process resources of nested form XObjects
                PDFormXObject formXObject = (PDFormXObject) xObject;
                // A null form resources value is tolerated because the null check at the top
                // returns early.
                replaceColorSpacesInResources(formXObject.getResources(), iccBased, isRGB);
            } else if (xObject instanceof PDImageXObject) {
                // Replace color space in image XObject if it matches the type
                PDImageXObject imageXObject = (PDImageXObject) xObject;
                PDColorSpace imageColorSpace = imageXObject.getColorSpace();
                if (isDeviceColorSpace(imageColorSpace, isRGB)) {
                    imageXObject.setColorSpace(iccBased);
                }
            }
        }

        // Process Patterns
        processPatterns(resources, iccBased);

        // Process Shadings
        processShading(resources, iccBased);
    }


    private void processShading(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName shadingName : resources.getShadingNames()) {
            PDShading shading = resources.getShading(shadingName);
            if (shading != null) {
                PDColorSpace shadingColorSpace = shading.getColorSpace();
                // Shading types without a color space, or with a non-device one, keep their
                // current space.
                if (isDeviceColorSpace(shadingColorSpace, iccBased.getNumberOfComponents() == 3)) {
                    shading.setColorSpace(iccBased);
                }
            }
        }
    }


    private boolean checkXObjectsForDeviceCMYK(PDResources resources) throws IOException {
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                PDFormXObject form = (PDFormXObject) xObject;
                if (resourcesUseDeviceCMYK(form.getResources())) {
                    return true;
                }
            } else if (xObject instanceof PDImageXObject) {
                PDImageXObject image = (PDImageXObject) xObject;
                if (isDeviceCMYK(image.getColorSpace())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkPatternsForDeviceCMYK(PDResources resources) throws IOException {
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            if (pattern instanceof PDTilingPattern &&
                resourcesUseDeviceCMYK(((PDTilingPattern) pattern).getResources())) {
                return true;
            }
        }
        return false;
    }

    private boolean checkColorSpacesForDeviceCMYK(PDResources resources) throws IOException {
        for (COSName colorSpaceName : resources.getColorSpaceNames()) {
            if (isDeviceCMYK(resources.getColorSpace(colorSpaceName))) {
                return true;
            }
        }
        return false;
    }

    private PDAppearanceStream getAppearanceStream(PDAppearanceDictionary appearanceDictionary) {
        PDAppearanceEntry appearanceEntry = appearanceDictionary.getNormalAppearance();
        if (appearanceEntry != null && appearanceEntry.isStream()) {
            return appearanceEntry.getAppearanceStream();
        }
        return null;
    }
	
	/**
	 * An image already ICC-based is kept only when its CMYK-ness matches the document flag;
	 * other RGB and CMYK images are given a new embedded profile, and images with another
	 * number of components keep their colour space.
	 */
	public static void embedICCProfileForImage(PDDocument doc, PDImageXObject image, boolean isDocumentCMYK) throws IOException {
	    // Get the color space of the image
	    PDColorSpace colorSpace = image.getColorSpace();
	    
	    // Determine if the image's color space is CMYK
	    boolean isImageCMYK = (colorSpace instanceof PDDeviceCMYK || 
	                           (colorSpace instanceof PDICCBased && ((PDICCBased) colorSpace).getNumberOfComponents() == 4));

	    // Gray, indexed and separation images (and stencil masks) keep their colour space: the
	    // RGB profile's three components would not fit their data.
	    if (!isImageCMYK && colorSpace.getNumberOfComponents() != 3) {
	        Debug.println("Image color space " + colorSpace.getName() + " has " + colorSpace.getNumberOfComponents() + " component(s). Skipping embedding.");
	        return;
	    }
	    
	    // Handle ICCBased color space: only use existing profile if it matches document's color space
	    if (colorSpace instanceof PDICCBased) {
	        // For a 3-component ICC image in a CMYK document the image is re-profiled with the RGB
	        // profile, since the choice below follows the image, not the document.
	        if (isImageCMYK == isDocumentCMYK) {
	            Debug.println("Image ICC profile matches the document's ICC profile. Skipping embedding.");
	            return; // Skip if profiles match
	        }
	    }

	    // Determine the ICC profile resource based on whether the image is CMYK
	    String iccProfileResource = isImageCMYK ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

	    // Load and embed the appropriate ICC profile
	    try (InputStream iccProfileStream = BTPDFA3bIntentHandler.class.getResourceAsStream(iccProfileResource)) {
	        if (iccProfileStream == null) {
	            throw new IOException((isImageCMYK ? "CMYK" : "RGB") + " ICC profile not found in resources!");
	        }

	        // Create a new PDStream for the embedded ICC profile
	        PDStream iccStream = new PDStream(doc, iccProfileStream);

	        // Get the COSStream for additional configuration
	        COSStream cosStream = iccStream.getCOSObject();
	        // As in createICCArray, N is set from the image flag and must agree with the bundled
	        // profile.
	        cosStream.setInt(COSName.N, isImageCMYK ? 4 : 3); // Set number of components (4 for CMYK, 3 for RGB)

	        // Create an ICC-based color space
	        COSArray iccArray = new COSArray();
	        iccArray.add(COSName.ICCBASED); // Add /ICCBased as the first element
	        iccArray.add(cosStream);        // Add the embedded stream as the second element

	        // Create the PDICCBased object, with a dummy resources dictionary (required by PDICCBased.create)
	        PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());

	        // Set the ICC-based color space to the image
	        image.setColorSpace(iccBased);
	        Debug.println("Assigned ICC-based color space: " + iccBased);
	        Debug.println("Number of components: " + iccBased.getNumberOfComponents());
	        Debug.println("Alternate color space: " + iccBased.getAlternateColorSpace());
	        
	        // Read back the color space now assigned to the image
	        PDColorSpace setColorSpace = image.getColorSpace();

	        if (setColorSpace instanceof PDICCBased) {
	            PDICCBased iccColorSpace = (PDICCBased) setColorSpace;
	            Debug.println("Newly assigned ICC-based color space:");
	            Debug.println("  - Number of components: " + iccColorSpace.getNumberOfComponents());
	            Debug.println("  - Is this color space CMYK? " + (iccColorSpace.getNumberOfComponents() == 4));
	            Debug.println("  - Is this color space RGB? " + (iccColorSpace.getNumberOfComponents() == 3));
	        } else if (setColorSpace instanceof PDDeviceRGB) {
	            Debug.println("Assigned DeviceRGB color space.");
	        } else if (setColorSpace instanceof PDDeviceCMYK) {
	            Debug.println("Assigned DeviceCMYK color space.");
	        } else {
	            // A null color space would fail here with a NullPointerException, which is not
	            // caught by the IOException handler.
	            Debug.println("Assigned color space: " + setColorSpace.getClass().getSimpleName());
	        }

	    } catch (IOException e) {
	        // Wrapping keeps the original exception as the cause; the missing-profile IOException
	        // above is also rewrapped by this handler.
	        throw new IOException("Error embedding ICC profile: " + e.getMessage(), e);
	    }
	}


}
