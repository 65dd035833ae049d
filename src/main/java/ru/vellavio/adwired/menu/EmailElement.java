/*
 * Menu item that opens the system chooser for an email addressed to its content, returning
 * SEND_EMAIL, or NO_ACTION if starting the activity throws.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;

/**
 * Элемент всплывющего меню "Отправить сообщение по электронной почте"
 * 
 */
public class EmailElement extends AdMenuElement {
    @Override
    protected String getDefaultName() {
	return AWResources.getInstance(context).email_button;
    }

    public EmailElement(Context context) {
	super(context);
    }

    public EmailElement(Context context, String content) {
	super(context, content);
    }

    @Override
    public AdAction onClick() {
	AdAction action = null;
	try {
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("text/xml");
	    // The recipient list holds the content address plus an empty entry; the subject and body
	    // are left blank for the user to fill in.
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { content, "" });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
	    context.startActivity(Intent.createChooser(emailIntent, ""));
	    action = AdAction.SEND_EMAIL;
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	    action = AdAction.NO_ACTION;
	}
	return action;
    }
}
