/*
 * Holds one ad's settings and its content per orientation, and builds the menu shown when the ad
 * is tapped. Content, image width and image height each have a portrait slot and a landscape slot:
 * the rotation-keyed methods map Surface.ROTATION_0 and ROTATION_180 to portrait, and ROTATION_90
 * and ROTATION_270 to landscape. Menu entries are added to the list returned by getContextMenu.
 * getMenuForContext then either sends the only entry's action at once or builds a dialog whose
 * choices send the chosen entry's action through AWCore. Most other members are plain accessors.
 */
package ru.vellavio.adwired.banner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;

import ru.vellavio.adwired.AWCore;
import ru.vellavio.adwired.menu.AdMenuElement;
import ru.vellavio.adwired.menu.PhoneElement;
import ru.vellavio.adwired.network.AWConnectionType;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;

public class AdBanner {

    /**
     * Menu entries in display order. getContextMenu returns this list itself, so entries added by
     * callers land here, and getMenuForContext may append a cancel entry to it.
     */
    private ArrayList<AdMenuElement> contextMenu;
    /**
     * When true and the menu holds exactly one entry that is not a PhoneElement, getMenuForContext
     * sends that entry's action without showing a dialog.
     */
    private boolean isDirectMenuAction;

    /**
     * These fields have package access, so classes in this package can read and write them without
     * going through the setters.
     */
    String id;
    ArrayList<AdOrientation> orientations;
    AdType type;
    boolean isAdvanced;
    boolean isWrappingHtml;
    boolean isDirectInteraction;
    /**
     * Shared by ROTATION_0 and ROTATION_180; landscapeContent below is shared by ROTATION_90 and
     * ROTATION_270.
     */
    String portraitContent;
    String landscapeContent;
    int portraitImageHeight;
    int portraitImageWidth;
    int landscapeImageHeight;
    int landscapeImageWidth;
    String advancedContent;
    boolean isShowOffline;
    boolean isCloseable;
    float closeButtonAppearDelay;
    float automaticClosingTime;
    AdClosingReaction closingReaction;
    int reactionValue;
    int maxImpressions;
    int requestFrequency;
    int timeFrequency;
    long stopTime;
    AWConnectionType сonnectionType;
    String keyWords;

    /**
     * Both lists start empty rather than null, so getMenuForContext and setOrientations can use
     * them straight away.
     */
    public AdBanner(String ID) {
        this.id = ID;
        contextMenu = new ArrayList<AdMenuElement>();
        orientations = new ArrayList<AdOrientation>();
    }

    public void setId(String bannerId) {
        this.id = bannerId;
    }

    public String getId() {
        return id;
    }

    public AdType getType() {
        return type;
    }

    public void setType(AdType bannerType) {
        this.type = bannerType;
    }

    public boolean isAdvanced() {
        return isAdvanced;
    }

    public void setAdvanced(boolean isAdvanced) {
        this.isAdvanced = isAdvanced;
    }

    /**
     * A rotation outside the four Surface constants returns "". A known rotation returns its slot,
     * which stays null until set. For example, getContent(Surface.ROTATION_180) returns the same
     * string as getContent(Surface.ROTATION_0).
     */
    public String getContent(int rotation) {
        String ans = "";
        switch (rotation) {
            case Surface.ROTATION_0:
                ans = portraitContent;
                break;
            case Surface.ROTATION_90:
                ans = landscapeContent;
                break;
            case Surface.ROTATION_180:
                ans = portraitContent;
                break;
            case Surface.ROTATION_270:
                ans = landscapeContent;
                break;
        }
        return ans;
    }

    /**
     * An unknown rotation is ignored. Because the slots are shared, setting ROTATION_90 also
     * changes what ROTATION_270 returns.
     */
    public void setContent(int rotation, String content) {
        switch (rotation) {
            case Surface.ROTATION_0:
                portraitContent = content;
                break;
            case Surface.ROTATION_90:
                landscapeContent = content;
                break;
            case Surface.ROTATION_180:
                portraitContent = content;
                break;
            case Surface.ROTATION_270:
                landscapeContent = content;
                break;
        }
    }

    /**
     * Uses the same portrait and landscape mapping as setContent and ignores unknown rotations.
     */
    public void setImageWidth(int rotation, int width) {
        switch (rotation) {
            case Surface.ROTATION_0:
                portraitImageWidth = width;
                break;
            case Surface.ROTATION_90:
                landscapeImageWidth = width;
                break;
            case Surface.ROTATION_180:
                portraitImageWidth = width;
                break;
            case Surface.ROTATION_270:
                landscapeImageWidth = width;
                break;
        }
    }

    public void setImageHeight(int rotation, int height) {
        switch (rotation) {
            case Surface.ROTATION_0:
                portraitImageHeight = height;
                break;
            case Surface.ROTATION_90:
                landscapeImageHeight = height;
                break;
            case Surface.ROTATION_180:
                portraitImageHeight = height;
                break;
            case Surface.ROTATION_270:
                landscapeImageHeight = height;
                break;
        }
    }

    /**
     * Returns -1 only for an unrecognised rotation. A known orientation that was never set returns
     * 0, the int default, so callers can tell the two cases apart.
     */
    public int getImageWidth(int rotation) {
        int ans = -1;
        switch (rotation) {
            case Surface.ROTATION_0:
                ans = portraitImageWidth;
                break;
            case Surface.ROTATION_90:
                ans = landscapeImageWidth;
                break;
            case Surface.ROTATION_180:
                ans = portraitImageWidth;
                break;
            case Surface.ROTATION_270:
                ans = landscapeImageWidth;
                break;
        }
        return ans;
    }

    /**
     * Same mapping as getImageWidth, also returning -1 for an unrecognised rotation and 0 when the
     * slot was never set.
     */
    public int getImageHeight(int rotation) {
        int ans = -1;
        switch (rotation) {
            case Surface.ROTATION_0:
                ans = portraitImageHeight;
                break;
            case Surface.ROTATION_90:
                ans = landscapeImageHeight;
                break;
            case Surface.ROTATION_180:
                ans = portraitImageHeight;
                break;
            case Surface.ROTATION_270:
                ans = landscapeImageHeight;
                break;
        }
        return ans;
    }

    public boolean isWrappingHtml() {
        return isWrappingHtml;
    }

    public void setWrappingHtml(boolean isWrappingHtml) {
        this.isWrappingHtml = isWrappingHtml;
    }

    public boolean isDirectInteraction() {
        return isDirectInteraction;
    }

    public void setDirectInteraction(boolean isDirectInteraction) {
        this.isDirectInteraction = isDirectInteraction;
    }

    public String getAdvancedContent() {
        return advancedContent;
    }

    public void setAdvancedContent(String advancedContent) {
        this.advancedContent = advancedContent;
    }

    public ArrayList<AdOrientation> getOrientations() {
        return orientations;
    }

    /**
     * Copies the elements into the existing list instead of keeping the caller's list, so a list
     * already obtained from getOrientations stays current. If the argument is null, the loop
     * throws, the error is logged and the list is left empty after clear.
     */
    public void setOrientations(ArrayList<AdOrientation> orientations) {
        this.orientations.clear();
        try {
            for (AdOrientation accessibleOrientation : orientations) {
                this.orientations.add(accessibleOrientation);
            }
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
    }

    public boolean isShowOffline() {
        return isShowOffline;
    }

    public void setShowOffline(boolean isShowOffline) {
        this.isShowOffline = isShowOffline;
    }

    /**
     * Returns null when the menu is empty or when the direct path sends the action, so callers
     * must check for null before showing the result. placeId is passed unchanged to every
     * sendAction call.
     */
    public AlertDialog getMenuForContext(Context context, final char placeId) {
        final Context contxt1 = context;
        final AdBanner banner = this;
        AlertDialog alert = null;
        // An empty menu yields no dialog and sends no action.
        if (contextMenu.size() != 0) {
            Log.e("adwired", "size = " + contextMenu.size());
            // In direct mode, a single PhoneElement still goes through the dialog; only a single
            // entry of another kind is sent immediately.
            if (contextMenu.size() == 1 && isDirectMenuAction() && !(contextMenu.get(0) instanceof PhoneElement)) {
                final AdMenuElement elem = contextMenu.get(0);
                AWCore.getInstance(context).sendAction(placeId, this, elem.onClick());
            } else {
                // The check looks at the last entry because contextMenu is the field itself and
                // keeps the cancel item between calls, so repeated calls add it only once.
                if (!(contextMenu.get(contextMenu.size() - 1) instanceof CancelMenuItem)) {
                    contextMenu.add(new CancelMenuItem(context));
                }
                // Holds the labels in menu order. The position the dialog reports for a choice is
                // used as an index into contextMenu.
                final ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < contextMenu.size(); ++i) {
                    try {
                        list.add(contextMenu.get(i).getName());
                        Log.e("adwired", "iter " + i + "name = " + contextMenu.get(i).getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                        AWLog.getInstance().writeErrorLine(e);
                    }
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(AWResources.getInstance(context).menu_title);
                // Choosing the cancel item also goes through sendAction, carrying
                // AdAction.CANCELED from CancelMenuItem.onClick.
                builder.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The bounds and null checks keep an out-of-range or missing entry
                            // from sending anything; any other failure is logged rather than
                            // thrown from the click handler.
                            if (which < contextMenu.size()) {
                                AdMenuElement elem = contextMenu.get(which);
                                if (elem != null) {
                                    AWCore.getInstance(contxt1).sendAction(placeId, banner, elem.onClick());
                                }
                            }
                        } catch (Exception e) {
                            AWLog.getInstance().writeErrorLine(e);
                            e.printStackTrace();
                        }
                    }
                });
                // The dialog is only created here; showing it is up to the caller.
                alert = builder.create();
            }
        }
        return alert;
    }

    public ArrayList<AdMenuElement> getContextMenu() {
        return contextMenu;
    }

    public boolean isDirectMenuAction() {
        return isDirectMenuAction;
    }

    public void setDirectMenuAction(boolean isDirectMenuAction) {
        this.isDirectMenuAction = isDirectMenuAction;
    }

    public boolean isCloseable() {
        return isCloseable;
    }

    public void setCloseable(boolean isCloseable) {
        this.isCloseable = isCloseable;
    }

    public float getCloseButtonAppearDelay() {
        return closeButtonAppearDelay;
    }

    public void setCloseButtonAppearDelay(float delay) {
        closeButtonAppearDelay = delay;
    }

    public float getAutomaticClosingTime() {
        return automaticClosingTime;
    }

    public void setAutomaticClosingTime(float automaticClosingTime) {
        this.automaticClosingTime = automaticClosingTime;
    }

    public AdClosingReaction getClosingReaction() {
        return closingReaction;
    }

    public void setClosingReaction(AdClosingReaction closingReaction) {
        this.closingReaction = closingReaction;
    }

    public int getReactionValue() {
        return reactionValue;
    }

    public void setReactionValue(int reactionValue) {
        this.reactionValue = reactionValue;
    }

    public int getMaxImpressions() {
        return maxImpressions;
    }

    public void setMaxImpressions(int maxImpressions) {
        this.maxImpressions = maxImpressions;
    }

    public int getRequestFrequency() {
        return requestFrequency;
    }

    public void setRequestFrequency(int requestFrequency) {
        this.requestFrequency = requestFrequency;
    }

    public int getTimeFrequency() {
        return timeFrequency;
    }

    public void setTimeFrequency(int timeFrequency) {
        this.timeFrequency = timeFrequency;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public AWConnectionType getConnectionType() {
        return сonnectionType;
    }

    public void setConnectionType(AWConnectionType connectionType) {
        this.сonnectionType = connectionType;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public String getKeyWords() {
        return keyWords;
    }

    /**
     * Closing entry appended by getMenuForContext. Its label is the dialog_cancel string from
     * AWResources, looked up through the inherited context field.
     */
    private class CancelMenuItem extends AdMenuElement {

        public CancelMenuItem(Context contxt) {
            super(contxt);
            // Sets the inherited name field so getName returns the cancel label in the dialog
            // list.
            this.name = getDefaultName();
        }

        @Override
        protected String getDefaultName() {
            return AWResources.getInstance(context).dialog_cancel;
        }

        @Override
        public AdAction onClick() {
            return AdAction.CANCELED;
        }
    }
}
