package ru.vellavio.adwired.banner;

/**
 * Banner settings for one screen rotation (a Surface.ROTATION_* value). A banner is shown in a
 * rotation only when it is allowed there. Margins are percent of the display and the banner size
 * is in pixels; only CUSTOM banners use them.
 */
public class AdOrientation {

    int rotation;
    boolean isAllowed;
    int marginLeft;
    int marginTop;
    int bannerWidth;
    int bannerHeight;

    public AdOrientation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isAllowed() {
        return isAllowed;
    }

    public void setAllow(boolean isAllowed) {
        this.isAllowed = isAllowed;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getBannerWidth() {
        return bannerWidth;
    }

    public void setBannerWidth(int bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public int getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }
}
