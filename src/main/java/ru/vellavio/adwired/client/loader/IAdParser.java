/*
 * Turns XML read from a pull parser into one ad object.
 */
package ru.vellavio.adwired.client.loader;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

public interface IAdParser {
	Object parse(Context context, XmlPullParser parser);
}
