/*
 * Rebuilds a banner's HTML for the rotation reported by its images and stores the result back in
 * the banner. handle starts from a fixed html/body shell with a viewport meta tag. It adds an
 * image tag when image sources exist, plus any text that follows a marker in the old content. It
 * then closes the shell and overwrites the content for that rotation. When images exist, it also
 * records the selected image's width and height on the banner for the same rotation.
 */
package ru.vellavio.adwired.banner;

import ru.vellavio.adwired.client.loader.banner.AdBannerImages;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.Utilites;

public class AdContentHandler {
    private static final String START_DOCUMENT = "<html> <head><meta name=\"viewport\" content=\" target-densitydpi=device-dpi \"/></head> <body>";
    private static final String VIEWPORT = "<meta name=\"viewport\" content=\" target-densitydpi=device-dpi \"/>";
    /**
     * Marker searched for in the old content; the text after it, minus the final character, is
     * carried into the new document.
     */
    private static final String END_IMAGE_CHANGE_SCRIPT = "<img src=\"AWLandscapeImage\" /></div>";
    private static final String END_DOCUMENT = "</body> </html>";

    private AdBanner banner;
    private AdBannerImages images;

    public AdContentHandler(AdBanner banner, AdBannerImages images) {
        this.banner = banner;
        this.images = images;
    }

    /**
     * images.getImageBlockRotation() is also called after the try block, so images must be
     * non-null here even though hasImages accepts null.
     */
    public String handle() {
        String newContent = START_DOCUMENT;
        String imageChangeScript = "";
        String imageTag = "";
        try {
            if (hasImages()) {
                imageTag = getImageTag();
                newContent += imageTag;
                banner.setImageWidth(images.getImageBlockRotation(), images.getSelectedImageWidth());
                banner.setImageHeight(images.getImageBlockRotation(), images.getSelectedImageHeight());
            }
            // Takes the text after the marker and drops the final character. With the marker at
            // index 10, a marker length L and content length 100, this is substring(10 + L, 99).
            // If the marker is absent, indexOf gives -1 and no script is taken.
            int position = banner.getContent(images.getImageBlockRotation()).indexOf(
                    END_IMAGE_CHANGE_SCRIPT);
            int length = END_IMAGE_CHANGE_SCRIPT.length();
            int start = position + length;
            imageChangeScript = position < 0 ? "" : banner.getContent(images.getImageBlockRotation()).substring(
                    start,
                    banner.getContent(images.getImageBlockRotation()).length() - 1);
            if (!Utilites.isEmptyString(imageChangeScript)) {
                newContent += imageChangeScript;
            }
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        newContent += END_DOCUMENT;
        // Replaces the content that was read above; the old text is gone after this call.
        banner.setContent(images.getImageBlockRotation(), newContent);
        return newContent;
    }

    /**
     * False for null images or an empty source array.
     */
    public boolean hasImages() {
        return images != null && !Utilites.isEmptyArray(images.getSources());
    }

    private String getImageTag() {
        String imageTag = null;
        try {
            // width="100%" scales the image to the page width and leaves the height to the
            // browser.
            imageTag = "<img src=\"" + images.getSelectedImageSource() + "\" width=\"100%\" >";
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return imageTag;
    }
}
