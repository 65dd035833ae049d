/*
 * Menu entry that opens its content as a URI with an ACTION_VIEW intent, reporting OPEN_LINK on
 * success and NO_ACTION after logging any failure; LinkElement reuses this onClick for most of its
 * link types.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.utilites.AWLog;

public class UrlElement extends AdMenuElement {

    public UrlElement(Context context) {
        super(context);
    }

    public UrlElement(Context context, String content) {
        super(context, content);
    }

    @Override
    protected String getDefaultName() {
        return "";
    }

    @Override
    public AdAction onClick() {
        AdAction action;
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
            context.startActivity(browserIntent);
            action = AdAction.OPEN_LINK;
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            action = AdAction.NO_ACTION;
        }
        return action;
    }
}
