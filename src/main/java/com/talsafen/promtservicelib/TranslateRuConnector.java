/*
 * Connects the app to a remote SOAP translation service and keeps its list of directions and
 * templates. Before each call, updateReqCode asks the Initialize action for a fresh request id and
 * puts it into additionalProps, together with the account id and a hash built from the id, request
 * id and key; callMethod then sends the real request with those headers. At construction the
 * service list comes from a private XML cache file named after the app version. If the cache is
 * missing or unusable, the list is requested up to five times and the result is written back to
 * the cache. The translate method checks TranslationCache before going to the network and stores
 * new results there; the link, ACT_FORVO, translate and sync requests hold locker while they
 * refresh and use the shared headers.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.util.Log;

import lombok.SneakyThrows;

import com.talsafen.promtservicelib.configfile.ConfigFile;
import com.talsafen.promtservicelib.sourcelogs.SourceLogsHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Relies on inherited fields and helpers such as dirs, tpls, urlConnection, appContext and
 * callMethod; none of them is declared in this class.
 */
@SuppressWarnings("deprecation")
public class TranslateRuConnector extends BaseConnector implements
		IForvoConnector {

	/**
	 * Response element whose integer text checkResponceForError reads; only 0 lets a response
	 * through.
	 */
	private static final String RESP_ERR_CODE = "errCode";

	/**
	 * Element holding the service data; saveToCache serializes only the first one, and
	 * parseInitResp walks every one.
	 */
	private static final String TAG_RESULT = "PROMTServiceResult";

	/**
	 * SOAPAction values carry their own double quotes, because SOAP 1.1 sends the action header as
	 * a quoted string.
	 */
	private static final String ACT_INIT = "\"http://tempuri.org/Initialize\"";
	private static final String ACT_GET_SRVS = "\"http://tempuri.org/GetServices\"";
	private static final String ACT_TRANSLATE = "\"http://tempuri.org/Translate\"";
	private static final String ACT_TRANSLATE_TEXT = "\"http://tempuri.org/TranslateText\"";
	private static final String ACT_FORVO = "\"http://tempuri.org/GetForvoURL\"";
	private static final String ACT_LINK = "\"http://tempuri.org/SaveTranslation\"";

	/**
	 * Element names expected inside the service data and inside translation responses.
	 */
	private static final String TAG_TPLS = "templates";
	private static final String TAG_DIRS = "directions";
	private static final String TAG_DIR = "direction";
	private static final String TAG_NAME = "name";
	private static final String TAG_ID = "id";
	private static final String TR_RESP_PROVIDER = "provider";
	private static final String TR_RESP_DIR_CODE = "dirCode";
	private static final String TR_RESP_RESULT = "strResult";
	private static final String TR_RESP_URL = "url";
	private static final String TR_RESP_FORMAT = "format";

	/**
	 * Compared, trimmed and lower-cased, with the response's format element to decide whether the
	 * result counts as a single word.
	 */
	public static final String FORMAT_WORD = "word";
	private static final String FORMAT_TEXT = "text";
	private static final String FORMAT_DIALOG = "dialog";
	private static final String FORMAT_URL = "url";

	/**
	 * Account credentials. The key is never sent itself; it only feeds the hash in updateReqCode.
	 */
	private String mAcc_Id;
	private String mAcc_Key;

	/**
	 * Ids and names of the parameters that getParamXML sends inside paramsXML.
	 */
	private static final String PARAM_ROAMING = "Roaming";
	private static final String PARAM_ID_ROAMING = "1";
	private static final String PARAM_ID_PREFMINIMIZE = "2";

	private static final String PARAM_PREFMINIMIZE = "MinimizeTrafficInRoaming";

	/**
	 * Header names that updateReqCode writes into additionalProps before each request.
	 */
	private static final String PROP_REQ_ID = "PROMT-REQID";
	private static final String PROP_ACC_ID = "PROMT-ACCID";
	private static final String PROP_CODE = "PROMT-CODE";

	/**
	 * When false, getParamXML returns an empty string, so translate requests carry no paramsXML
	 * element at all.
	 */
	private boolean isSendRoamingParam = true;

	/**
	 * One shared map that each request overwrites with new request id headers; callers hold locker
	 * so one request's headers are not replaced mid-call by another.
	 */
	private Map<String, String> additionalProps = new HashMap<String, String>();

	private final Object locker = new Object();

	/**
	 * Combined with the app version name by getCacheFileName, so a new version reads and writes a
	 * different file and ignores the old cache.
	 */
	public static final String CACHE_FILE_NAME = "CacheTranslateRu.xml";

	public static final String PROMT_RU_CONNECTION_STRING = "https://www.translate.ru/services/8.0/Translator.asmx";

	@Override
	public void restart() {
		// not use
	}

	/**
	 * For versionName V the result is "V_CacheTranslateRu.xml". If the package lookup fails,
	 * curVer stays empty and the name starts with the underscore.
	 */
	public static String getCacheFileName(Context context) {
		String curVer = "";

		try {
			curVer = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		return String.format("%s_%s", curVer, CACHE_FILE_NAME);
	}

	/**
	 * Turns a numeric direction id into the code sent as dirCode, replacing any "[ja]" inside the
	 * prefix with "j".
	 */
	public static String getStringDirId(int dirId) {
		return Slid.PrefixFromDirId(dirId).replace("[ja]", "j");
	}

	public TranslateRuConnector(Context context, String acc_id, String acc_key, boolean initialize) {
		this(context, getConnectionString(context), acc_id, acc_key, initialize);
	}
	
	/**
	 * Always runs initialize, so the constructor blocks on the cache or the network.
	 */
	public TranslateRuConnector(Context context, String acc_id, String acc_key) {
		this(context, getConnectionString(context), acc_id, acc_key, true);
	}

	/**
	 * Only a valid connection string leads to initialize. A MalformedURLException is swallowed and
	 * initialization is skipped, and PromtServiceException from initialize escapes unchecked
	 * through SneakyThrows.
	 */
	public TranslateRuConnector(Context context, String connection_string, String acc_id, String acc_key, boolean initialize) {
		super(context);
		this.mAcc_Id = acc_id;
		this.mAcc_Key = acc_key;

		try {
			urlConnection = new URL(connection_string);

			if (initialize) {
				this.initialize();
			}
		} catch (MalformedURLException e) {
		}
	}

	/**
	 * Uses the id_loc string resource as the interface language, falling back to the device
	 * locale's language code when the resource is empty.
	 */
	private String getAppLang() {
		String resId = appContext.getResources().getString(R.string.id_loc);
		if (resId.isEmpty()) {
			resId = Locale.getDefault().getLanguage();
		}

		return resId;
	}

	public static String getConnectionString(Context context) {
		return ConfigFile.getUrl(context);
	}

	/**
	 * Builds a params document with entity-escaped angle brackets, so the whole list travels as
	 * the text of one paramsXML element. Ids 1 and 2 carry on/off flags for roaming and the
	 * minimize-traffic preference, and id 3 carries the source log text as it stands. Any
	 * exception yields "", and the request then goes out without parameters.
	 */
	private String getParamXML() {
		try {
			if (isSendRoamingParam) {
				// <param><id>1</id><name>Roaming</name><value>on</value></param
				StringBuilder sb = new StringBuilder();
				sb.append("<paramsXML>");
				sb.append("&lt;params&gt;");

				sb.append("&lt;param&gt;");
				sb.append("&lt;id&gt;" + PARAM_ID_ROAMING + "&lt;/id&gt;");
				sb.append("&lt;name&gt;" + PARAM_ROAMING + "&lt;/name&gt;");
				sb.append("&lt;value&gt;"
						+ (PMTNetUtils.isRoaming(appContext) ? "on" : "off") + "&lt;/value&gt;");
				sb.append("&lt;/param&gt;");

				sb.append("&lt;param&gt;");
				sb.append("&lt;id&gt;" + PARAM_ID_PREFMINIMIZE
						+ "&lt;/id&gt;");
				sb.append("&lt;name&gt;" + PARAM_PREFMINIMIZE
						+ "&lt;/name&gt;");
				sb.append("&lt;value&gt;"
						+ (MainActivity.getPrefMinimizeTraffic() ? "on" : "off") +
						"&lt;/value&gt;");
				sb.append("&lt;/param&gt;");
				
				sb.append("&lt;param&gt;");
				sb.append("&lt;id&gt;" + 3
						+ "&lt;/id&gt;");
				sb.append("&lt;name&gt;" + "TextSource"
						+ "&lt;/name&gt;");
				sb.append("&lt;value&gt;" +
						SourceLogsHandler.getSourceLog() +
						"&lt;/value&gt;");
				sb.append("&lt;/param&gt;");

				sb.append("&lt;/params&gt;");
				sb.append("</paramsXML>");

				return sb.toString();
			}

			return "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Hand-written serializer used only for the cache file. It copies elements, attributes and
	 * text recursively. It leaves out name elements under a direction and templates elements
	 * nested in a direction, so directions parsed back from the cache get empty names.
	 */
	private String getStringFromNode(Node node) {
		StringBuilder sb = new StringBuilder();

		if (node.getNodeType() == Node.TEXT_NODE) {
			sb.append(node.getNodeValue());
		} else {
			// A Document node writes only the XML declaration and then its children, with no
			// wrapping tag.
			if (node.getNodeType() != Node.DOCUMENT_NODE) {
				// direction names are not stored in the cache
				if (node.getNodeName().equalsIgnoreCase(TAG_NAME)
						&& node.getParentNode().getNodeName().equalsIgnoreCase(TAG_DIR)) {
					return "";
				}

				StringBuffer attrs = new StringBuffer();
				for (int i = 0; i < node.getAttributes().getLength(); i++) {
					attrs.append(" ");
					attrs.append(node.getAttributes().item(i).getNodeName());
					attrs.append("=\"");
					attrs.append(node.getAttributes().item(i).getNodeValue());
					attrs.append("\" ");
				}

				sb.append("<");
				sb.append(node.getNodeName());
				sb.append(" ");
				sb.append(attrs);
				sb.append(">");
			} else {
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			}

			NodeList childNodes = node.getChildNodes();
			int count = childNodes.getLength();
			for (int i = 0; i < count; i++) {
				Node childNode = childNodes.item(i);
				// The child's parent is always node itself, so this checks whether the current
				// element is a direction.
				boolean isInDirection = childNode.getParentNode().getNodeName()
						.equalsIgnoreCase(TAG_DIR);
				// templates nested in a direction are skipped
				if (!isInDirection || isInDirection
						&& !childNode.getNodeName().equalsIgnoreCase(TAG_TPLS)) {
					sb.append(getStringFromNode(childNode));
				}
			}

			if (node.getNodeType() != Node.DOCUMENT_NODE) {
				sb.append("</");
				sb.append(node.getNodeName());
				sb.append(">");
			}
		}

		return sb.toString();
	}

	/**
	 * Tries the cache first and throws away a cached document that yields no directions. It then
	 * makes up to five network attempts, saving each error-free response. The last
	 * PromtServiceException is rethrown, or code -1 if none was recorded. A cached document that
	 * passes is parsed a second time at the end, the same way as a fresh one.
	 */
	@SneakyThrows(PromtServiceException.class)
	private void initialize() {
		Document resp = null;

		try {
			resp = loadFromCache();
			if (resp != null) {
				parseInitResp(resp);
				if (dirs == null || dirs.size() == 0) {
					resp = null;
				}
			}
		} catch (Exception e) {
			resp = null;
		}

		PromtServiceException sex = null;
		// Counts attempts down from 5, so at most five Initialize/GetServices round trips happen.
		int trys = 5;

		try {

			while (resp == null && trys > 0) {
				try {
					resp = requestInit();
					checkResponceForError(resp);

					// Runs only after checkResponceForError succeeds, so error responses never
					// reach the cache file.
					saveToCache(resp);
				} catch (PromtServiceException sexc) {
					sex = sexc;
					resp = null;
				}

				trys -= 1;
			}

			if (resp != null) {
				parseInitResp(resp);
			} else {
				if (sex != null) {
					throw sex;
				} else {
					throw new PromtServiceException(-1);
				}
			}

		} catch (NullPointerException e) {
		}
	}

	/**
	 * Returns null when the file is absent, unreadable or not parseable XML, which sends
	 * initialize to the network. The stream is closed on every path.
	 */
	private Document loadFromCache() {
		FileInputStream stream = null;

		try {
			stream = appContext.openFileInput(getCacheFileName(appContext));
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(stream);
		} catch (ParserConfigurationException | SAXException | IOException
				| RuntimeException e) {
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the first result element as UTF-8, replacing any earlier file through MODE_PRIVATE.
	 * Failures are only logged, so a failed write does not stop initialization.
	 */
	private void saveToCache(Document resp) {
		FileOutputStream stream = null;

		try {
			String xml = getStringFromNode(resp.getElementsByTagName(TAG_RESULT)
					.item(0));
			stream = appContext.openFileOutput(getCacheFileName(appContext),
					Context.MODE_PRIVATE);
			stream.write(xml.getBytes("utf-8"));
			stream.flush();
		} catch (IOException | RuntimeException e) {
			Log.d("XMLHELPER", "Exception: " + e);
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Pretty-prints a whole document with a declaration; _translate stores this string as
	 * raw_translation. Any transformer error is rethrown unchecked.
	 */
	public static String toString(Document doc) {
		try {
			StringWriter sw = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty("omit-xml-declaration", "no");
			transformer.setOutputProperty("method", "xml");
			transformer.setOutputProperty("indent", "yes");
			transformer.setOutputProperty("encoding", "UTF-8");

			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception ex) {
			throw new RuntimeException("Error converting to String", ex);
		}
	}

	/**
	 * Maps the response's errCode to exceptions. 0 returns, 4 becomes code 1000, and any other
	 * number becomes 1001 with that number as text; for example, "7" gives 1001 with "7". Text
	 * that is not a number gives -1.
	 */
	private void checkResponceForError(Document inText)
			throws PromtServiceException {
		try {
			Node node = inText.getElementsByTagName(RESP_ERR_CODE).item(0);
			String errCode = getTextContent(node);
			int cod = Integer.parseInt(errCode);

			switch (cod) {
			case 0:
				return;
			case 4:
				throw new PromtServiceException(1000);
			default:
				throw new PromtServiceException(1001,
						Integer.toString(cod));
			}

		} catch (NumberFormatException e) {
			throw new PromtServiceException(-1);
		}
	}

	/**
	 * Passes the dirCode text of the response to the inherited String overload. Non-numeric input
	 * raised there is reported as code -1.
	 */
	private void checkDirectionChanged(Document inText)
			throws PromtServiceException {
		try {
			Node node = inText.getElementsByTagName(TR_RESP_DIR_CODE).item(0);
			String newDirCode = getTextContent(node);
			checkDirectionChanged(newDirCode);

		} catch (NumberFormatException e) {
			throw new PromtServiceException(-1);
		}
	}

	/**
	 * Fails first through checkResponceForError, then walks the children of each result element.
	 * Directions must come before templates: parseTemplates fills one entry per direction already
	 * in dirs, and the loop stops after the templates element, so a directions element after it is
	 * ignored.
	 */
	private void parseInitResp(Document inText) throws PromtServiceException {

		log("parseInitResp()");

		checkResponceForError(inText);

		NodeList nodeList = inText.getElementsByTagName(TAG_RESULT);
		Node nodeChild;

		for (int nodeListIndex = 0; nodeListIndex < nodeList.getLength(); nodeListIndex++) {

			nodeChild = nodeList.item(nodeListIndex).getFirstChild();

			try {
				while (nodeChild != null) {

					if (nodeChild.getNodeName().equalsIgnoreCase(TAG_DIRS)) {
						parseDirections(nodeChild.getChildNodes());
					} else if (nodeChild.getNodeName().equalsIgnoreCase(TAG_TPLS)) {
						parseTemplates(nodeChild.getChildNodes());
						break;
					}

					nodeChild = nodeChild.getNextSibling();
				}

			} catch (IndexOutOfBoundsException ind) {
			}

		}
	}

	/**
	 * Rebuilds dirs from scratch. Each child of the directions element adds one Direction, whose
	 * id is normalized through getIntDirId and written back as a decimal string.
	 */
	private void parseDirections(NodeList nodeDirList) {
		Node currentNode;
		String curDirId = "", curDirName = "";
		log("parseDirections()");
		dirs.clear();
		for (int i = 0; i < nodeDirList.getLength(); i++) {
			currentNode = nodeDirList.item(i).getFirstChild();
			curDirId = curDirName = "";

			try {
				while (currentNode != null) {
					if (currentNode.getNodeName().equalsIgnoreCase(TAG_ID)) {
						curDirId = getTextContent(currentNode);
					} else if (currentNode.getNodeName().equalsIgnoreCase(
							TAG_NAME)) {
						curDirName = getTextContent(currentNode);
					}

					currentNode = currentNode.getNextSibling();
				}
			} catch (IndexOutOfBoundsException ind) {
			}

			curDirId = Integer.toString(getIntDirId(curDirId));

			dirs.add(new Direction(curDirName, curDirId));
		}
	}

	/**
	 * Gives every direction in dirs its own list built from the same template nodes, keyed by the
	 * direction id. Directions must already be parsed, or the map stays empty.
	 */
	private void parseTemplates(NodeList nodeTplList) {
		Node currentNode;
		String curTemplateName, curTemplateId;

		log("parseTemplates()");
		tpls.clear();

		for (Direction dir : dirs) {
			ArrayList<Template> curTemplateList = new ArrayList<Template>();

			for (int i = 0; i < nodeTplList.getLength(); i++) {
				currentNode = nodeTplList.item(i).getFirstChild();
				curTemplateId = curTemplateName = "";

				try {
					while (currentNode != null) {
						if (currentNode.getNodeName()
								.equalsIgnoreCase(TAG_ID)) {
							curTemplateId = getTextContent(currentNode);
						} else if (currentNode.getNodeName().equalsIgnoreCase(
								TAG_NAME)) {
							curTemplateName = getTextContent(currentNode);
						}

						currentNode = currentNode.getNextSibling();
					}
				} catch (IndexOutOfBoundsException ind) {
				}
				curTemplateList.add(new Template(curTemplateName,
						curTemplateId));
			}

			tpls.put(dir.id, curTemplateList);
		}
	}

	/**
	 * Refreshes the request headers, then asks GetServices for directions and templates in the
	 * interface language.
	 */
	private Document requestInit() throws PromtServiceException {

		String request, methodName;

		updateReqCode();

		methodName = ACT_GET_SRVS;
		request = addHeaderSOAP("<GetServices xmlns=\"http://tempuri.org/\">"
				+ "\t<lang>" + getAppLang() + "</lang>" + "</GetServices>");

		return callMethod(methodName, request, additionalProps);
	}

	/**
	 * Sends the given text with the active direction and template to SaveTranslation. It holds
	 * locker so that the headers set by updateReqCode belong to this call.
	 */
	private Document requestLink(String inText) throws PromtServiceException {

		String methodName, request;

		synchronized (locker) {

			updateReqCode();

			methodName = ACT_LINK;
			request = addHeaderSOAP("<SaveTranslation xmlns=\"http://tempuri.org/\">"
					+ "\t<dirCode>"
					+ getStringDirId(Integer
							.parseInt(_getActiveDirection()))
					+ "</dirCode>"
					+ "\t<tmplCode>" + _getActiveTpl() + "</tmplCode>"
					+ "\t<sText>"
					+ inText
					+ "</sText>"
					+ "\t<lang>" + getAppLang() + "</lang>"
					+ "</SaveTranslation>");

			return callMethod(methodName, request, additionalProps);
		}
	}

	/**
	 * Sends a Translate request for text the caller has already normalized, in the given format,
	 * and fills a TranslateTextResult. A RuntimeException, such as a non-numeric active direction,
	 * makes it return null, while service errors are thrown as PromtServiceException.
	 */
	public TranslateTextResult _translate(String inText, String format)
			throws PromtServiceException {

		String translation = "", methodName, request;

		boolean isWord = false;
		TranslateTextResult res = new TranslateTextResult();

		try {
			synchronized (locker) {

				updateReqCode();

				methodName = ACT_TRANSLATE;
				request = addHeaderSOAP("<Translate xmlns=\"http://tempuri.org/\">"
						+ "\t<dirCode>"
						+ getStringDirId(Integer
								.parseInt(_getActiveDirection()))
						+ "</dirCode>"
						+ "\t<tmplCode>"
						+ _getActiveTpl()
						+ "</tmplCode>"
						+ "\t<sText>"
						+ inText
						+ "</sText>"
						+ "\t<format>"
						+ format
						+ "</format>"
						+ getParamXML()
						+ "\t<lang>" + getAppLang() + "</lang>" + "</Translate>");

				long timeS = System.currentTimeMillis();

				Document resp = callMethod(methodName, request, additionalProps);

				checkResponceForError(resp);

				long duration = System.currentTimeMillis() - timeS;
				log(String.format("Translation: %s - %d ms", inText, duration));

				Node curNode = resp.getElementsByTagName(TR_RESP_RESULT).item(0);
				translation = getTextContent(curNode);

				// An empty result for non-empty input counts as failure (code 1000), and so does a
				// result equal to the input ignoring case. For example, "Hello" coming back as
				// "hello" is rejected.
				if ((inText.length() > 0 && translation.length() == 0)
						|| inText.equalsIgnoreCase(translation)) {
					throw new PromtServiceException(1000);
				}

				NodeList nodes = resp.getElementsByTagName(TR_RESP_PROVIDER);
				if (nodes != null && nodes.getLength() > 0) {
					setTrProvider(getTextContent(nodes.item(0)));
				} else {
					setTrProvider("");
				}

				checkDirectionChanged(resp);

				// Clears the previous URL first, so a response without a url element leaves none
				// set.
				setTrTextUrl(null);

				curNode = resp.getElementsByTagName(TR_RESP_URL).item(0);
				if (curNode != null) {
					setTrTextUrl(getTextContent(curNode));
				}

				curNode = resp.getElementsByTagName(TR_RESP_FORMAT).item(0);
				if (curNode != null) {
					isWord = FORMAT_WORD.equals(getTextContent(curNode).trim()
							.toLowerCase());
				}

				res.isWord = isWord;
				res.translation = translation;
				res.raw_translation = toString(resp);

			}
		} catch (RuntimeException e) {
			return null;
		}

		return res;
	}

	/**
	 * Returns the text of the first url element of the SaveTranslation response.
	 */
	public String getLink(String inText) throws PromtServiceException {
		Document resp = requestLink(inText);
		Node firstNode = resp.getElementsByTagName(TR_RESP_URL).item(0)
				.getChildNodes().item(0);
		return firstNode.getNodeValue();
	}

	/**
	 * Builds the ACT_FORVO request for a word. With reversed set, only the first two characters of
	 * the direction code are kept and swapped, so "ab" becomes "ba".
	 */
	private Document requestForvo(String word, int dirId, boolean reversed) throws PromtServiceException {
		String methodName, request;

		synchronized (locker) {
		updateReqCode();

		String stringDirId = getStringDirId(dirId);

		if (reversed) {
			stringDirId = String.valueOf(stringDirId.charAt(1))
					+ String.valueOf(stringDirId.charAt(0));
		}

		methodName = ACT_FORVO;
		request = addHeaderSOAP("<GetForvoURL xmlns=\"http://tempuri.org/\">"
				+ "\t<dirCode>" + stringDirId + "</dirCode>" + "\t<word>"
				+ word + "</word>" + "\t<lang>" + getAppLang() + "</lang>"
				+ "</GetForvoURL>");

		return callMethod(methodName, request, additionalProps);
		}
	}

	/**
	 * Makes its own Initialize call without extra headers to get reqId. It then sets the three
	 * headers, the last one being PMTUtils.md5 of account id, request id and key concatenated in
	 * that order. Any failure, including a missing reqId, is wrapped in PromtServiceException.
	 */
	private void updateReqCode() throws PromtServiceException {
		try {
			String reqId = getTextContent(callMethod(ACT_INIT,
					addHeaderSOAP("<Initialize xmlns=\"http://tempuri.org/\">"
							+ "\t<lang>" + getAppLang() + "</lang>"
							+ "</Initialize>"), null).getElementsByTagName(
					"reqId").item(0));

			if (reqId == null)
				throw new PromtServiceException(0);

			
			additionalProps.put(PROP_REQ_ID, reqId);
			additionalProps.put(PROP_ACC_ID, mAcc_Id);
			additionalProps.put(PROP_CODE,
					PMTUtils.md5(mAcc_Id + reqId + mAcc_Key));
		} catch (Exception e) {
			throw new PromtServiceException(e);
		}
	}

	/**
	 * Same flow as _translate but always uses the dialog format. It returns only the translation
	 * and the word flag, and never reads or writes TranslationCache.
	 */
	@Override
	public Pair<String, Boolean> translateSimple(String inText)
			throws PromtServiceException {

		String normalizeText = normalizeForXML(inText);

		String translation = "", methodName, request;

		boolean isWord = false;

		try {
			synchronized (locker) {

				updateReqCode();

				methodName = ACT_TRANSLATE;
				request = addHeaderSOAP("<Translate xmlns=\"http://tempuri.org/\">"
						+ "\t<dirCode>"
						+ getStringDirId(Integer
								.parseInt(_getActiveDirection()))
						+ "</dirCode>"
						+ "\t<tmplCode>"
						+ _getActiveTpl()
						+ "</tmplCode>"
						+ "\t<sText>"
						+ normalizeText
						+ "</sText>"
						+ "\t<format>"
						+ FORMAT_DIALOG
						+ "</format>"
						+ getParamXML()
						+ "\t<lang>" + getAppLang() + "</lang>" + "</Translate>");

				long timeS = System.currentTimeMillis();

				Document resp = callMethod(methodName, request, additionalProps);
				checkResponceForError(resp);

				long duration = System.currentTimeMillis() - timeS;
				log(String.format("Translation: %s - %d ms", normalizeText,
						duration));

				Node curNode = resp.getElementsByTagName(TR_RESP_RESULT).item(0);
				translation = getTextContent(curNode);

				if ((normalizeText.length() > 0 && translation.length() == 0)
						|| normalizeText.equalsIgnoreCase(translation)) {
					throw new PromtServiceException(1000);
				}

				NodeList nodes = resp.getElementsByTagName(TR_RESP_PROVIDER);
				if (nodes != null && nodes.getLength() > 0) {
					setTrProvider(getTextContent(nodes.item(0)));
				} else {
					setTrProvider("");
				}

				checkDirectionChanged(resp);

				setTrTextUrl(null);

				curNode = resp.getElementsByTagName(TR_RESP_URL).item(0);
				if (curNode != null) {
					setTrTextUrl(getTextContent(curNode));
				}

				curNode = resp.getElementsByTagName(TR_RESP_FORMAT).item(0);
				if (curNode != null) {
					isWord = FORMAT_WORD.equals(getTextContent(curNode).trim()
							.toLowerCase());
				}
			}

			TranslateTextResult res = new TranslateTextResult();
			res.translation = translation;
			res.isWord = isWord;
			res.translationDate = new Date();

			return new Pair<String, Boolean>(translation, isWord);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Chooses word or text format from the raw input, then sends the normalized text through
	 * _translate.
	 */
	public TranslateTextResult translateSimpleTextWithResult(String inText)
			throws PromtServiceException {
		String normalizeText = normalizeForXML(inText);

		return _translate(normalizeText,
				PMTUtils.isWord(inText) ? FORMAT_WORD : FORMAT_TEXT);
	}

	/**
	 * A null result from translate, meaning a runtime failure, is turned into code -1 here.
	 */
	@Override
	public String tarnslateUrl(String inText) throws PromtServiceException {
		String normalizeText = normalizeForXML(inText);
		Pair<String, Boolean> result = translate(normalizeText, FORMAT_URL);
		if (result == null) {
			throw new PromtServiceException(-1);
		}
		return result.left;
	}

	@Override
	public Pair<String, Boolean> translateText(String inText)
			throws PromtServiceException {
		String normalizeText = normalizeForXML(inText);
		String format = PMTUtils.isWord(inText) ? FORMAT_WORD : FORMAT_TEXT;

		Pair<String, Boolean> result = translate(normalizeText, format);

		return result;
	}

	/**
	 * Clears isCanceled, then returns a TranslationCache hit keyed by active direction, template,
	 * getCacheId and text; any error during the lookup is ignored. On a miss it calls the service,
	 * and only successful results are stored. Unlike _translate, a translation equal to the input
	 * is accepted.
	 */
	public Pair<String, Boolean> translate(String normalizeText, String format)
			throws PromtServiceException {
		String translation = "", methodName, request;

		isCanceled = false;
		boolean isWord = false;

		// get from cache
		try {
			TranslateTextResult res;

			res = TranslationCache.get(_getActiveDirection(), _getActiveTpl(),
					getCacheId(), normalizeText);
			if (res != null) {
				return new Pair<String, Boolean>(res.translation, res.isWord);
			}
		} catch (Exception e)
		{
		}

		// не из кэша

		try {
			synchronized (locker) {

				updateReqCode();

				methodName = ACT_TRANSLATE;
				request = addHeaderSOAP("<Translate xmlns=\"http://tempuri.org/\">"
						+ "\t<dirCode>"
						+ getStringDirId(Integer
								.parseInt(_getActiveDirection()))
						+ "</dirCode>"
						+ "\t<tmplCode>"
						+ _getActiveTpl()
						+ "</tmplCode>"
						+ "\t<sText>"
						+ normalizeText
						+ "</sText>"
						+ "\t<format>"
						+ format
						+ "</format>"
						+ getParamXML()
						+ "\t<lang>" + getAppLang() + "</lang>" + "</Translate>");

				long timeS = System.currentTimeMillis();

				Document resp = callMethod(methodName, request, additionalProps);
				checkResponceForError(resp);

				long duration = System.currentTimeMillis() - timeS;
				log(String.format("Translation: %s - %d ms", normalizeText,
						duration));

				Node curNode = resp.getElementsByTagName(TR_RESP_RESULT).item(0);
				translation = getTextContent(curNode);

				// Only an empty translation for non-empty input is rejected here; text that comes
				// back unchanged is still cached and returned.
				if ((normalizeText.length() > 0) && (translation.length() == 0)) {
					throw new PromtServiceException(1000);
				}

				NodeList nodes = resp.getElementsByTagName(TR_RESP_PROVIDER);
				if (nodes != null && nodes.getLength() > 0) {
					setTrProvider(getTextContent(nodes.item(0)));
				} else {
					setTrProvider("");
				}

				checkDirectionChanged(resp);

				setTrTextUrl(null);

				curNode = resp.getElementsByTagName(TR_RESP_URL).item(0);
				if (curNode != null) {
					setTrTextUrl(getTextContent(curNode));
				}

				curNode = resp.getElementsByTagName(TR_RESP_FORMAT).item(0);
				if (curNode != null) {
					isWord = FORMAT_WORD.equals(getTextContent(curNode).trim()
							.toLowerCase());
				}

			}

			TranslateTextResult res;
			// store in cache
			res = new TranslateTextResult();
			res.translation = translation;
			res.isWord = isWord;
			res.translationDate = new Date();

			// Uses the active direction and template read again after the request, as the lookup
			// key did.
			TranslationCache.put(_getActiveDirection(), _getActiveTpl(),
					getCacheId(), normalizeText, res);

			return new Pair<String, Boolean>(translation, isWord);
		} catch (RuntimeException e2) {
			return null;
		}
	}

	/**
	 * Fixed cache namespace that keeps this connector's entries apart in TranslationCache.
	 */
	public String getCacheId() {
		return "trru";
	}

	@Override
	public boolean isTranslateOffline() {
		return false;
	}

	@Override
	public boolean isTranslationProviderSupported() {
		return true;
	}

	/**
	 * Forces a fresh service list. It parses before saving, so a response with an error code
	 * throws before reaching the cache, and the listener is told only after both steps. A
	 * NullPointerException is swallowed silently.
	 */
	@Override
	public void syncService() throws PromtServiceException {
		log("syncService()");

		try {
			Document resp;

			synchronized (locker) {
				resp = requestInit();

				parseInitResp(resp);
				saveToCache(resp);

				if (serviceListner != null) {
					serviceListner.onChangedServiceData();
				}
			}
		} catch (PromtServiceException e) {
			throw e;
		} catch (NullPointerException e) {
			// something wrong
		}
	}

	@Override
	public void close() {

	}

	/**
	 * Returns the stored URL without requesting a new link.
	 */
	@Override
	public String getBaseTrTextUrl() {
		return super.getTrTextUrl();
	}

	/**
	 * Returns the stored URL if it exists and contains no '+'. Otherwise it saves the listener's
	 * current source text through SaveTranslation and keeps the returned link. Service errors are
	 * printed, and the stored value, possibly null, is returned instead.
	 */
	@Override
	public String getTrTextUrl() {

		try {
			if (super.getTrTextUrl() != null
					&& !super.getTrTextUrl().contains("+")) {
				return super.getTrTextUrl();
			}

			String source = serviceListner.getHelper()
					.getIPromtActivityHelperCallback().getSource();
			String link = getLink(normalizeForXML(source));

			if (link != null) {
				super.setTrTextUrl(link);
				return link;
			}
		} catch (PromtServiceException e) {
			e.printStackTrace();
		}

		return super.getTrTextUrl();
	}

	/**
	 * Checks reachability of the configured connection string, not of the URL this instance was
	 * built with.
	 */
	public boolean isServiceAvailable() {
		return PMTNetUtils.isSiteExist(getConnectionString(appContext));
	}

	/**
	 * Returns the text of the first url element's first child. PromtServiceException escapes
	 * unchecked through SneakyThrows.
	 */
	@Override
	@SneakyThrows(PromtServiceException.class)
	public String getForvo(String word, boolean reversed) {
		Document resp = requestForvo(word, Integer
				.parseInt(_getActiveDirection()), reversed);
		String url = resp.getElementsByTagName("url").item(0).getChildNodes()
				.item(0).getNodeValue();
		return url;
	}

	public void setIsSendRoamingParam(boolean isSend) {
		this.isSendRoamingParam = isSend;
	}

}
