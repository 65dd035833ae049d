/*
 * Menu entry that opens the phone dialer with its content filled in as the number, leaving the
 * user to place the call; its button label comes from the shared localized strings.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;

public class PhoneElement extends AdMenuElement {

    public PhoneElement(Context context) {
        super(context);
    }

    public PhoneElement(Context context, String content) {
        super(context, content);
    }

    @Override
    protected String getDefaultName() {
        return AWResources.getInstance(context).call_button;
    }

    @Override
    public AdAction onClick() {
        AdAction action;
        // Any failure to start the dialer, such as no app handling tel: URIs, is logged and
        // reported as NO_ACTION instead of PHONE_CALL.
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            Uri number = Uri.parse("tel:" + content);
            callIntent.setData(number);
            context.startActivity(callIntent);
            action = AdAction.PHONE_CALL;
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            action = AdAction.NO_ACTION;
        }
        return action;
    }
}
