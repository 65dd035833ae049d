package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.utilites.AWDeviceInfo;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;

public class LinkElement extends UrlElement {

    /**
     * Defaults to HTTP, so an element whose type is never set opens its content as an ordinary
     * link.
     */
    private LinkType type = LinkType.HTTP;

    public LinkElement(Context context) {
        super(context);
    }

    public LinkElement(Context context, String content) {
        super(context, content);
    }

    @Override
    protected String getDefaultName() {
        return AWResources.getInstance(context).link_button;
    }

    @Override
    public AdAction onClick() {
        AdAction action;
        AWDeviceInfo deviceInfo = new AWDeviceInfo(context);
        switch (type) {
            case HTTP:
                action = super.onClick();
                break;
            case STORE:
                action = super.onClick();
                break;
            case VIDEO:
                action = launchExternalVideoPlayer();
                break;
            // The extra parameters last only for this one call, and finally restores the original
            // content. Repeated taps, or a thrown exception, therefore never leave the query
            // string growing. For example, content ending in ?id=7 is sent as
            // ?id=7&codename=<package>-android&udid=<MAC letters and digits>.
            case MAT:
                String baseContent = content;
                content = content.concat("&codename=" + deviceInfo.getPackageName());
                content = content.concat("&udid=" + deviceInfo.getUDID());
                try {
                    action = super.onClick();
                } finally {
                    content = baseContent;
                }
                break;
            case NULL:
                action = AdAction.NO_ACTION;
                break;
            default:
                action = AdAction.NO_ACTION;
        }
        return action;
    }

    private AdAction launchExternalVideoPlayer() {
        AdAction action;
        try {
            Uri intent_data = Uri.parse(content);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(intent_data, "video/*");
            context.startActivity(intent);
            action = AdAction.SHOW_VIDEO;
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            action = AdAction.NO_ACTION;
        }
        return action;
    }

    public void setType(String stringType) {
        type = LinkType.parseString(stringType);
    }

    public LinkType getType() {
        return type;
    }

    public enum LinkType {
        NULL,
        HTTP,
        STORE,
        VIDEO,
        MAT;

        /**
         * Unrecognised or null text becomes NULL after the error is logged, so the element's
         * onClick then returns NO_ACTION.
         */
        public static LinkType parseString(String value) {
            LinkType type;
            try {
                type = LinkType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                AWLog.getInstance().writeErrorLine(e);
                type = NULL;
            }
            return type;
        }
    }
}
