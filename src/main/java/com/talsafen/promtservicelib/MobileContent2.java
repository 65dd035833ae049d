/*
 * Parses an XML manifest that lists offline dictionaries, each with a base URL and a version, from
 * a string, a stream, or an HTTP download. Each constructor runs the inner parser, which keeps the
 * raw XML in xml and appends one entry per OfflineDictionary element to offlineDictionaryInfos.
 * Unknown elements are skipped together with their subtrees. find and getNewest then query that
 * list.
 */
package com.talsafen.promtservicelib;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MobileContent2
{
	private static final String TAG_ROOT = "MobileContent";
	private static final String TAG_BASE_URL = "BaseURL";
	private static final String TAG_VERSION = "Version";
	private static final String TAG_OFFLINE_DICTIONARY = "OfflineDictionary";

	public static class Version
	{
		public String string;
		public int major = 0;
		public int minor = 0;

		/**
		 * The string must start with digits, a dot and digits; anything after that is ignored. For
		 * example, "12.3-beta" gives major 12 and minor 3, while "12" throws.
		 */
		public Version(String string) throws Exception
		{
			this.string = string;
			Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+).*");
			Matcher matcher = pattern.matcher(this.string);
			if (!matcher.matches())
				throw new Exception("Invalid file format");
			major = Integer.valueOf(matcher.group(1));
			minor = Integer.valueOf(matcher.group(2));
		}

		/**
		 * Compares major first and then minor; equal versions return false. For example, 2.5
		 * against 2.4 gives true, and 2.4 against 2.4 gives false.
		 */
		public boolean isGreaterThen(Version v)
		{
			if (major > v.major)
				return true;
			if (major < v.major)
				return false;
			if (minor > v.minor)
				return true;
			return false;
		}
	}

	public static class OfflineDictionaryInfo
	{
		public String url;
		public Version version;
	}

	public ArrayList<OfflineDictionaryInfo> offlineDictionaryInfos = new ArrayList<OfflineDictionaryInfo>();
	public String xml;

	/**
	 * Returns the first entry whose version string is exactly equal, or null when none is.
	 */
	public OfflineDictionaryInfo find(String version)
	{
		for (OfflineDictionaryInfo odi : offlineDictionaryInfos)
		{
			if (odi.version.string.equals(version))
				return odi;
		}
		return null;
	}

	/**
	 * Picks the highest version whose major is not above the argument, keeping the earliest entry
	 * on ties. With 1.2, 2.0 and 3.1 and an argument of 2, 3.1 is skipped and 2.0 wins. Returns
	 * null when every major is above the argument.
	 */
	public OfflineDictionaryInfo getNewest(int version)
	{
		OfflineDictionaryInfo res = null;
		for (OfflineDictionaryInfo odi : offlineDictionaryInfos)
		{
			if (odi.version.major > version)
				continue;
			if (res != null && !odi.version.isGreaterThen(res.version))
				continue;
			res = odi;
		}
		return res;
	}

	private class MobileContentXMLParser
	{
		private final String ns = null;

		/**
		 * Expects the cursor on the root start tag and loops until the root's end tag.
		 */
		private void readData(XmlPullParser parser) throws Exception
		{
			parser.require(XmlPullParser.START_TAG, ns, TAG_ROOT);
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String name = parser.getName();

				if (name.equals(TAG_OFFLINE_DICTIONARY))
				{
					readOfflineDictionary(parser);
				}
				else
				{
					skip(parser);
				}
			}
		}

		/**
		 * Fields whose child elements are absent stay null, and the entry is appended even when
		 * incomplete.
		 */
		private void readOfflineDictionary(XmlPullParser parser) throws Exception
		{
			parser.require(XmlPullParser.START_TAG, ns, TAG_OFFLINE_DICTIONARY);
			OfflineDictionaryInfo dictionaryInfo = new OfflineDictionaryInfo();

			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String name = parser.getName();
				if (name.equals(TAG_BASE_URL))
				{
					dictionaryInfo.url = readText(parser);
				}
				else if (name.equals(TAG_VERSION))
				{
					dictionaryInfo.version = new Version(readText(parser));
				}
				else
				{
					skip(parser);
				}
			}

			offlineDictionaryInfos.add(dictionaryInfo);
		}

		/**
		 * For a text child, the text is trimmed and the parser moves on to the end tag. An empty
		 * element returns "", with the parser already on its end tag.
		 */
		private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			String result = "";
			if (parser.next() == XmlPullParser.TEXT)
			{
				result = trimSpaces(parser.getText());
				parser.nextTag();
			}
			return result;
		}

		/**
		 * Depth starts at 1 for the current start tag. For <a><b/></a>, it goes 1, 2, 1, 0 and
		 * returns after consuming </a>.
		 */
		private void skip(XmlPullParser parser) throws IOException,
				XmlPullParserException
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				throw new IllegalStateException();
			}
			int depth = 1;
			while (depth != 0)
			{
				switch (parser.next())
				{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				}
			}
		}

		/**
		 * Strips leading and trailing characters that are Unicode space separators or Java
		 * whitespace, which also covers a non-breaking space. Returns "" when the string holds
		 * nothing else.
		 */
		private String trimSpaces(String str)
		{
			int l = -1;
			int r = -1;
			for (int i = 0; i < str.length(); i++)
			{
				char ch = str.charAt(i);
				if (Character.isSpaceChar(ch) || Character.isWhitespace(ch))
					continue;
				if (l == -1)
					l = i;
				r = i + 1;
			}
			if (l != -1)
				return str.substring(l, r);
			else
				return "";
		}

		/**
		 * Reads the whole stream into memory, keeps it as text in xml and parses it from bytes
		 * again; both conversions use the platform default charset.
		 */
		public void parse(InputStream inputSteam) throws Exception
		{
			// Read entire stream and convert into string
			ByteArrayOutputStream stringStream = new ByteArrayOutputStream();
			PMTUtils.copyStream(inputSteam, stringStream);
			xml = stringStream.toString();

			final XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, require matches the plain tag names; nextTag moves the cursor
			// to the root start tag.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(xml.getBytes()), null);
			parser.nextTag();
			readData(parser);
		}

		public void parse(String xml) throws Exception
		{
			MobileContent2.this.xml = xml;
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(MobileContent2.this.xml.getBytes()), null);
			parser.nextTag();
			readData(parser);
		}
	}

	public MobileContent2(InputStream inputSteam) throws Exception
	{
		new MobileContentXMLParser().parse(inputSteam);
	}

	/**
	 * Any failure is replaced by a generic exception that drops the cause, while the stream
	 * constructor lets exceptions through as they are.
	 */
	public MobileContent2(String xml) throws Exception
	{
		try 
		{
			new MobileContentXMLParser().parse(xml);
		} catch (Exception e) {
			throw new Exception("Invalid XML file.");
		}
	}

	/**
	 * Connect and read timeouts are each 10 seconds. The finally block closes the stream and
	 * disconnects even when parsing fails.
	 */
	public static MobileContent2 Download(URL url) throws Exception
	{
		HttpURLConnection urlConnection = null;
		InputStream stream = null;
		try
		{
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestProperty("Connection", "close");
			stream = new BufferedInputStream(urlConnection.getInputStream());

			MobileContent2 res = new MobileContent2(stream);
			return res;

		}
		finally
		{
			if (stream != null)
				stream.close();
			if (urlConnection != null)
				urlConnection.disconnect();

		}
	}

	/**
	 * Returns the list itself, so a change made by the caller changes this object.
	 */
	public ArrayList<OfflineDictionaryInfo> listOfflineDictionaryInfo()
	{
		return offlineDictionaryInfos;
	}

}
