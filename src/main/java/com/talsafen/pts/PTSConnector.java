/*
 * Connects the app to a translation server over HTTP in one of two modes chosen by m_isUnix: a
 * REST mode that sends JSON and may log in through a forms-auth service or NTLM, and a mode that
 * posts form fields and reads XML. The constructor normalizes the URL, may obtain the .ASPXAUTH
 * cookie, loads the direction and template lists through parseDirectionList, picks the first
 * direction if there is one and its first template, then restores a saved session cookie. Every
 * server request goes through callMethodInternal, which lazily builds the shared mHttpClient,
 * attaches cookies and maps network failures to PromtServiceException codes, while the
 * ResponseHandler inner classes turn replies into strings or DOM documents. A response interceptor
 * captures the session cookie into promtSession and persists it with a timestamp, and translate
 * calls send it once. syncService rebuilds the lists in separate collections and swaps them in
 * under mLocker.
 */
package com.talsafen.pts;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.PromtConnectImpl;
import com.talsafen.promtservicelib.PromtServiceException;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.FormatterClosedException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fills the dirs and tpls collections inherited from PromtConnectImpl, keyed by direction id, and
 * answers translation calls with the active direction and template chosen through the base class.
 */
public class PTSConnector extends PromtConnectImpl
{
  /**
   * TAG_NAME, TAG_DIR and TAG_TPLS steer getStringFromNode, which leaves out a Name or Templates
   * element found directly under a Direction element; all these comparisons ignore case.
   */
  private static final String TAG_NAME = "Name";
  private static final String TAG_DIR = "Direction";
  private static final String TAG_TPL = "Template";
  private static final String TAG_TPLS = "Templates";
  private static final String TAG_ID = "id";

  public static final String CACHE_FILE_NAME = "CachePTS.xml";

  /**
   * Content-Type for the forms-auth IsEnabled and Login requests, whose Login body is URL-encoded
   * form data; REST calls in callMethodInternal send JSON instead.
   */
  private static final String HEADER_CONTENT_TYPE    = "application/x-www-form-urlencoded";

  /**
   * Server method names that callMethodInternal appends to mURL; outside m_isUnix mode they also
   * pick the Accept header and decide whether the saved session cookie goes along.
   */
  private static final String ACT_GET_TEMPLATES      = "GetTemplates";
  private static final String ACT_GET_DIRECTIONS     = "GetDirections";
  private static final String ACT_DETECT_TEXT_LANG  = "DetectTextLanguage";
  private static final String ACT_TRANSLATE_TEXT    = "TranslateText";
  private static final String ACT_TRANSLATE_URL      = "GetTranslateUrlRef";
  private static final String ACT_TRANSLATE_WORD     = "TranslateTextWithED";
  private static final String ACT_SEND_FEEDBACK      = "addfeedback";

  /**
   * Sent as User-Agent on every request built in this class.
   */
  private static final String HEADER_USER_AGENT = "PROMTAGENTANDROID";

  /**
   * Created lazily by callMethodInternal and dropped by close(); its cookie interceptor, NTLM
   * credentials and timeouts are set up only when it is created.
   */
  private DefaultHttpClient mHttpClient;

  private final String mURL;
  private final String mDomain;
  private final String mUser;
  private final String mPassw;

  /**
   * Guards the swap of dirs and tpls in syncService and the listener notification that follows it.
   */
  private final Object mLocker = new Object();
  private final boolean m_isUnix;

  //forms auth
  private Cookie m_authCookie = null;
  /**
   * Set when the IsEnabled probe answers false; from then on getAuthCookie returns null for the
   * life of this object, so no .ASPXAUTH cookie is sent.
   */
  private boolean m_bFormsAuthDisabled = false;

  /**
   * Full Set-Cookie value containing PAPP_, captured by the response interceptor or restored by
   * loadSessionId with a trailing semicolon. It goes out with the next translate-type request and
   * is then cleared.
   */
  private String promtSession = null;
  private Cookie mAuthCookie = null;
  private boolean isFormsAuth = true;

  /**
   * Stored in the directory returned by PMTUtils.getExternalCacheDir; saveSessionId writes it and
   * loadSessionId reads it back.
   */
  private static final String COOKIE_FILE_NAME = "promtpts_cookie.xml";
  private static final String TAG_PTS_SESSION_ID = "SessionID";
  private static final String TAG_COOKIE_TIME = "Time";

  /**
   * Maps a direction id to a prefix string of the form [source][target], for example [en][de],
   * which GetSourceRFCPrefix and GetTargetRFCPrefix cut apart.
   */
  private HashMap<String, String> m_dirsIds = null;

  /**
   * The steps run in a fixed order. mURL must exist before CreateAuthCookie derives the auth
   * endpoint from it. m_authCookie must be set before initialize, because the first
   * callMethodInternal uses getAuthCookie to decide whether to register NTLM credentials.
   */
  public PTSConnector(Context context, String url, String user, String passw, boolean isUnex) throws PromtServiceException
  {
    super(context);

    try
    {
      // An empty url is rejected before any field is set; a null url fails here with
      // NullPointerException and ends in the generic catch.
      if (url.length() == 0)
      {
        throw new PromtServiceException(400);
      }

      m_isUnix = isUnex;
      mURL = getUrl(url, isUnex);

      // A user of the form DOMAIN\name splits into mDomain DOMAIN and mUser name; without a
      // backslash the domain is empty and the whole string becomes the user.
      int u = user.indexOf("\\");
      mDomain = (-1 != u) ? user.substring(0, u) : "";

      if (isUnex)
      {
        // In m_isUnix mode the credentials are blanked and no forms login is tried, and the
        // m_isUnix branch of callMethodInternal adds no authentication.
        mUser = "";
        mPassw = "";
      }
      else
      {
        mUser = (-1 != u) ? user.substring(u + 1) : user;
        mPassw = passw;
      }

      // Building the URL here turns a malformed address into MalformedURLException, which the
      // catch below maps to code 400.
      urlConnection = new URL(mURL);
      dirs = new ArrayList<Direction>();
      tpls = new HashMap<String, ArrayList<Template>>();
      m_dirsIds = new HashMap<String, String>();

      if (!isUnex)
      {
        m_authCookie = CreateAuthCookie();
      }

      initialize();

      // A first direction is made active only when at least one exists; the template lookup that
      // follows reads the list stored under that direction's id.
      if (0 < dirs.size())
      {
        _setActiveDirection(dirs.get(0).id);
      }

      // Selects the first template of the active direction. An empty template list makes get(0)
      // throw IndexOutOfBoundsException, which becomes code -1; a missing list gives
      // NullPointerException, which the generic catch wraps.
      setActiveTpl(tpls.get(_getActiveDirection()).get(0).id);

      // Runs last, so a session cookie saved less than 30 minutes ago is ready for the first
      // translate request.
      loadSessionId();
    }
    catch (MalformedURLException e)
    {
      throw new PromtServiceException(400);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw new PromtServiceException(-1);
    }
    catch (Exception e)
    {
      throw new PromtServiceException(e);
    }
  }

  private Cookie CreateAuthCookie()
  {
    String u_URL = "";
    int u_idx = mURL.toLowerCase().indexOf(("v1/rest.svc"));
    if (-1 != u_idx)
    {
      u_URL = mURL.substring(0, u_idx) + "auth/rest.svc";
    }
    if (u_URL.isEmpty())
    {
      return null;
    }

    String enableURI = u_URL + "/IsEnabled";
    HttpGet u_httpGet = new HttpGet(enableURI);
    u_httpGet.setHeader("Content-Type", HEADER_CONTENT_TYPE);
    u_httpGet.setHeader("Accept", "text/html, application/xhtml+xml, */*");
    u_httpGet.setHeader("User-Agent", HEADER_USER_AGENT);
    boolean bFormsAuthDisable = false;

    HttpParams httpParameters = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    HttpResponse u_Response = null;
    try
    {
      u_Response = httpClient.execute(u_httpGet);
      String sBoolBody = getResponseBody(u_Response.getEntity());

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource is = new InputSource(new StringReader(sBoolBody));
      Document doc = builder.parse(is);

      // Reads the text of the first boolean element, and only the text false, in any case, counts
      // as disabled. With no such element the flag stays false; a boolean element without a text
      // child throws, and the method returns null.
      bFormsAuthDisable = (doc.getElementsByTagName("boolean").getLength() > 0) ? (doc.getElementsByTagName("boolean").item(0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("false")) : false;

      if (bFormsAuthDisable)
      {
        m_bFormsAuthDisabled = true;
      }

    }
    catch (Exception e)
    {
      // A failed probe returns null without trying to log in, so m_authCookie stays empty and
      // callMethodInternal registers NTLM credentials when a user name is set.
      return null;
    }
    finally
    {
      httpClient.getConnectionManager().shutdown();
    }

    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
    //authorize
    try
    {
      String loginURI = u_URL + "/Login";
      HttpPost httpPost = new HttpPost(loginURI);
      httpPost.setHeader("Content-Type", HEADER_CONTENT_TYPE);
      httpPost.setHeader("Accept", "text/html, application/xhtml+xml, */*");
      httpPost.setHeader("User-Agent", HEADER_USER_AGENT);
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
      nameValuePairs.add(new BasicNameValuePair("username", this.mUser));
      nameValuePairs.add(new BasicNameValuePair("password", this.mPassw));
      nameValuePairs.add(new BasicNameValuePair("isPersistent", "True"));
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
      CookieSpecBase cookieSpecBase = new BrowserCompatSpec();

      // Get (authentication) cookies from the response
      HttpResponse rsp = client.execute(httpPost);
      String sBoolBody = getResponseBody(rsp.getEntity());

      URL url = new URL(u_URL);

      Header[] headers = rsp.getAllHeaders();
      // Cookies are parsed against an origin built from the auth URL's host, its port (80 when
      // none is given) and path /. BrowserCompatSpec uses this origin to validate each cookie and
      // fill in its domain and path.
      CookieOrigin cookieOrigin = new CookieOrigin(url.getHost(),
                                                   url.getPort() == -1 ? 80 : url.getPort(),
                                                   "/",
                                                   false);
      for (Header header : headers)
      {
        if (header.getName().equals("Set-Cookie"))
        {
          List<Cookie> cookies = cookieSpecBase.parse(header, cookieOrigin);
          for (Cookie cookie : cookies)
          {
            // Only the first .ASPXAUTH cookie counts. It is also copied into the WebView
            // CookieManager and synced, so WebView requests to that domain carry it too. Other
            // cookies are ignored, and a response without a match returns null.
            if (cookie.getName().equals(".ASPXAUTH"))
            {
              CookieManager cookieManager = CookieManager.getInstance();
              String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
              cookieManager.setCookie(cookie.getDomain(), cookieString);
              CookieSyncManager.getInstance().sync();
              return cookie;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      client.getConnectionManager().shutdown();
    }

    return null;
  }

  @Override
  public void close()
  {
    // Shutting down and nulling the client makes the next callMethodInternal build a fresh one,
    // repeating the interceptor, NTLM and timeout setup.
    if (null != mHttpClient)
    {
      mHttpClient.getConnectionManager().shutdown();
      mHttpClient = null;
    }
  }

  /**
   * Fixed answers down to isTranslationProviderSupported: no version check, no provider choice, no
   * cancel or offline state; setTrProvider and restart do nothing.
   */
  @Override
  public boolean checkDirVersion(int p, int t)
  {
    return false;
  }

  @Override
  public void setTrProvider(String v)
  {
  }

  @Override
  public String getTrProvider()
  {
    return "";
  }

  @Override
  public boolean isCanceled()
  {
    return false;
  }

  @Override
  public boolean isTranslateOffline()
  {
    return false;
  }

  @Override
  public void restart()
  {
  }

  @Override
  public boolean isTranslationProviderSupported()
  {
    return false;
  }

  /**
   * Fills dirs and mTpls from the server, clearing dirs first. In m_isUnix mode a single
   * GetPtsInfo XML reply gives both directions and templates. Otherwise two JSON arrays are read,
   * and the templates come from parseTemplateList2. PromtServiceException passes through
   * unchanged, and any other failure is wrapped.
   */
  private void parseDirectionList(ArrayList<Direction> dirs, Map<String, ArrayList<Template>> mTpls) throws PromtServiceException
  {
    try
    {
      dirs.clear();
      if (m_isUnix)
      {
        ResponseHandlerString2 responsehendler = new ResponseHandlerString2();
        String responseStr = callMethodInternal("GetPtsInfo", null, responsehendler);
        if (!ParseUnixDirAndTmplList(responseStr, dirs, mTpls))
        {
          // A false result from the XML parser means the reply could not be read; it is reported
          // as a wrapped SAXException.
          throw new PromtServiceException(new SAXException("Unexpected server response"));
        }
      }
      else
      {
        ResponseHandlerString2 responsehendler = new ResponseHandlerString2();
        String responseStr = callMethodInternal("GetLanguagePairs", null, responsehendler);
        // The two arrays are matched by index: entry i of GetLanguagePairs is stored as the prefix
        // string for the Id of entry i of GetLanguagePairsInfo, so both must list the pairs in the
        // same order. A shorter first array makes getString(i) throw JSONException, which is
        // wrapped.
        JSONArray jsArray = new JSONArray(responseStr);

        responseStr = callMethodInternal("GetLanguagePairsInfo", null, responsehendler);
        JSONArray jsInfoArray = new JSONArray(responseStr);

        for (int i = 0; i < jsInfoArray.length(); i++)
        {
          String source = jsInfoArray.getJSONObject(i).getString("Id");
          String target = jsInfoArray.getJSONObject(i).getString("Name");
          // Name comes first and Id second, the same order the XML branch uses when it builds a
          // Direction.
          dirs.add(new Direction(target, source));
          m_dirsIds.put(source, jsArray.getString(i));
        }
        parseTemplateList2(mTpls);
      }
    }
    catch (PromtServiceException e)
    {
      throw e;
    }

    catch (Exception r)
    {
      throw new PromtServiceException(r);
    }
  }

  @Override
  public void syncService()
  {
    // Parses into fresh collections and swaps them in under mLocker only after the whole parse has
    // succeeded, so a failed refresh leaves the current lists as they were. PromtServiceException
    // is rethrown unchecked; other runtime errors are dropped silently.
    try
    {
      ArrayList<Direction> tdirs = new ArrayList<Direction>();
      HashMap<String, ArrayList<Template>> ttpls = new HashMap<String, ArrayList<Template>>();
      parseDirectionList(tdirs, ttpls);

      synchronized (mLocker)
      {
        dirs = new ArrayList<Direction>(tdirs);
        tpls = new HashMap<String, ArrayList<Template>>(ttpls);

        if (null != serviceListner)
        {
          serviceListner.onChangedServiceData();
        }
      }
    }
    catch (PromtServiceException e)
    {
      throw sneakyThrow(e);
    }
    catch (RuntimeException e)
    {
    }
  }

  /**
   * The file name has no parent, so it is resolved against the process working directory; the
   * method returns true only when File.delete reports success.
   */
  public static boolean deleteCache()
  {
    boolean rv = false;
    try
    {
      File cacheFile = new File(CACHE_FILE_NAME);
      rv = cacheFile.delete();
    }
    catch (Exception e)
    {
    }

    return rv;
  }

  /**
   * A NullPointerException during parsing is swallowed, so the constructor carries on with
   * whatever dirs and tpls hold at that point.
   */
  private void initialize() throws PromtServiceException
  {
    try
    {
      parseDirectionList(dirs, tpls);
    }
    catch (PromtServiceException e)
    {
      throw e;
    }
    catch (NullPointerException e)
    {
    }
  }

  private void closeConnection()
  {

  }

  public static String getUrl(String u, boolean isUnex)
  {
    String s = u;

    if (isUnex)
    {
      if (!s.endsWith("/"))
      {
        s = s.concat("/");
      }
      if (!s.endsWith("service") && !s.endsWith("service/"))
      {
        s = s.concat("service/");
      }
      if (!s.startsWith("http://") && !s.startsWith("https://"))
      {
        s = "http://" + s;
      }
    }
    else
    {
      // Both old-style replacements lowercase the whole address, including the host and any query,
      // not only the matched part.
      if (-1 != s.toLowerCase().indexOf(("services/pts9/plugin.asmx")))//old style
      {
        s = s.toLowerCase().replace("services/pts9/plugin.asmx", "services/v1/rest.svc");
      }
      if (-1 != s.toLowerCase().indexOf(("services/pts9/ptservice.asmx")))//old style
      {
        s = s.toLowerCase().replace("services/pts9/ptservice.asmx", "services/v1/rest.svc");
      }
      if (!s.startsWith("http://") && !s.startsWith("https://"))
      {
        s = "http://" + s;
      }
      // The index equals the length minus 8 when the first soap.svc, which is 8 characters long,
      // sits at the very end; this rewrite also lowercases the whole address.
      if (s.toLowerCase().indexOf("soap.svc") == s.length() - 8) //.soap
      {
        s = s.toLowerCase().substring(0, s.length() - 8).concat("rest.svc");
      }

      // An address already ending in rest.svc is kept as it is; any other address gets the default
      // service path appended after a slash.
      if (s.toLowerCase().indexOf("rest.svc") != s.length() - 8) //.rest
      {
        if (!s.endsWith("/"))
        {
          s = s.concat("/");
        }
        s = s.concat("services/v1/rest.svc");
      }
    }

    return s;
  }

  /**
   * Returns the text between the first [ and the first ][ of the stored prefix string, so [en][de]
   * gives en and [][de] gives the empty string. An unknown id or an empty entry also gives the
   * empty string, which translateText treats as a request to detect the source language.
   */
  private String GetSourceRFCPrefix(String dirId)
  {
    String RFCPrefixes = m_dirsIds.get(dirId);
    if (RFCPrefixes == null || RFCPrefixes.isEmpty())
    {
      return "";
    }
    return RFCPrefixes.substring(RFCPrefixes.indexOf('[') + 1, RFCPrefixes.indexOf("]["));
  }

  /**
   * Returns the text after the first ][ up to the final character, so [en][de] gives de. An
   * unknown id falls back to the target language that Slid derives from the numeric direction id,
   * so dirId must then parse as an integer or NumberFormatException follows.
   */
  private String GetTargetRFCPrefix(String dirId)
  {
    String RFCPrefixes = m_dirsIds.get(dirId);
    if (RFCPrefixes == null || RFCPrefixes.isEmpty())
    {
      return Slid.GetTarget(Slid.PrefixFromDirId(Integer.parseInt(dirId))).RFCPrefix();
    }
    return RFCPrefixes.substring(RFCPrefixes.indexOf("][") + 2, RFCPrefixes.length() - 1);
  }

  /**
   * Rebuilds XML text from a DOM node recursively, leaving out the Name and Templates children of
   * a Direction element. Text nodes and attribute values are copied as they are, and each start
   * tag gets extra spaces, for example <cform  a="1" > or <cform >.
   */
  private String getStringFromNode(Node node)
  {
    StringBuilder result = new StringBuilder();
    // here comes text node
    if (node.getNodeType() == Node.TEXT_NODE)
    {
      return result.append(node.getNodeValue()).toString();
    }
    // here is the root
    else if (node.getNodeType() == Node.DOCUMENT_NODE)
    {
      // The document node writes only the XML declaration and, unlike an element, gets no closing
      // tag.
      result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }
    else
    {
      // skip "<Name>" tag of a direction
      if (node.getNodeName().equalsIgnoreCase(TAG_NAME)
          && node.getParentNode().getNodeName().equalsIgnoreCase(TAG_DIR))
      {
        return "";
      }

      // element node
      StringBuffer buf = new StringBuffer();
      // node has attributes
      for (int i = 0; i < node.getAttributes().getLength(); i++)
      {
        buf.append(" ");
        buf.append(node.getAttributes().item(i).getNodeName());
        buf.append("=\"");
        buf.append(node.getAttributes().item(i).getNodeValue());
        buf.append("\" ");
      }
      result.append("<");
      result.append(node.getNodeName());
      result.append(" ");
      result.append(buf);
      result.append(">");
    }

    NodeList nodes = node.getChildNodes();
    int len = nodes.getLength();
    for (int i = 0; i < len; i++)
    {
      Node child = nodes.item(i);

      // Each child's parent is the current node, so this checks whether the node being written is
      // a Direction element. Its Templates children are skipped here, and its Name children are
      // dropped by the check at the top of the recursive call.
      boolean isDir = child.getParentNode().getNodeName().equalsIgnoreCase(TAG_DIR);
      boolean skip = false;
      if (isDir)
      {
        skip = isDir && child.getNodeName().equalsIgnoreCase(TAG_TPLS);
      }
      if (!skip)
      {
        result.append(getStringFromNode(child));
      }
    }

    if (node.getNodeType() != Node.DOCUMENT_NODE)
    {
      result.append("</");
      result.append(node.getNodeName());
      result.append(">");
    }

    return result.toString();
  }

  /**
   * Reads the children of each direction element by name, ignoring case. dirid gives the id; from
   * and to build the name from-to and the prefix string [from][to]; templates holds template
   * elements with id and name. For example, dirid 7, from en and to de give Direction en-de with
   * the prefixes [en][de]. Any parse or runtime error returns false and keeps whatever was added
   * so far.
   */
  private boolean ParseUnixDirAndTmplList(String responseStr, ArrayList<Direction> dirs, Map<String, ArrayList<Template>> mTpls)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();

      // Build document
      Document document = builder.parse(new InputSource(new StringReader(responseStr)));
      NodeList nodes = document.getElementsByTagName("direction");

      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node node = nodes.item(i);
        node = node.getFirstChild();

        String dirId = "";
        String dirName = "";
        String RFCPrefixes = "";

        String from, to;

        while (node != null)
        {
          try
          {

            if (node.getNodeName().equalsIgnoreCase("dirid"))
            {
              dirId = getTextContent(node);
            }
            else
            {
              if (node.getNodeName().equalsIgnoreCase("from"))
              {
                from = getTextContent(node);
                dirName = from;
                RFCPrefixes = "[" + dirName + "]";
              }
              else
              {
                if (node.getNodeName().equalsIgnoreCase("to"))
                {
                  to = getTextContent(node);
                  dirName += "-" + to;
                  RFCPrefixes = RFCPrefixes + "[" + to + "]";
                }
                else
                {
                  if (node.getNodeName().equalsIgnoreCase("templates"))
                  {
                    Node tmpl = node.getFirstChild();
                    ArrayList<Template> tpls = new ArrayList<Template>();

                    while (tmpl != null)
                    {
                      try
                      {
                        if (tmpl.getNodeName().equalsIgnoreCase("template"))
                        {
                          String tplName = "";
                          String tplId = "";

                          Node tn = tmpl.getFirstChild();
                          while (tn != null)
                          {
                            try
                            {
                              if (tn.getNodeName().equalsIgnoreCase("id"))
                              {
                                tplId = getTextContent(tn);
                              }
                              else
                              {
                                if (tn.getNodeName().equalsIgnoreCase("name"))
                                {
                                  tplName = getTextContent(tn);
                                }
                              }

                              tn = tn.getNextSibling();
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                              tn = null;
                            }
                          }// tpl properties

                          tpls.add(new Template(tplName, tplId));
                        }

                        tmpl = tmpl.getNextSibling();
                      }
                      catch (IndexOutOfBoundsException ee)
                      {
                        tmpl = null;
                      }
                    } // templates

                    // The template list is stored under the dirId read so far, so dirid must come
                    // before templates inside the element; otherwise the list is stored under the
                    // empty key.
                    mTpls.put(dirId, tpls);
                  }
                }
              }
            }

            node = node.getNextSibling();
          }
          catch (IndexOutOfBoundsException e)
          {
            node = null;
          }
        }// dir props

        // A direction is kept only once a dirid child has replaced the initial empty value; its
        // m_dirsIds entry is what the two prefix getters read.
        if ("" != dirId)
        {
          dirs.add(new Direction(dirName, dirId));
          m_dirsIds.put(dirId, RFCPrefixes);
        }
      }// dirs
    }

    catch (ParserConfigurationException e)
    {
      return false;
    }
    catch (SAXException e)
    {
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
    catch (RuntimeException e)
    {
      return false;
    }

    return true;
  }

  /**
   * Asks GetProfiles for the templates of one direction, sending its source and target prefixes,
   * and stores the Name and Guid pairs under dirId. A runtime error leaves mTpls unchanged for
   * that id; JSONException and other checked errors are wrapped.
   */
  private void parseTemplateList(String dirId, Map<String, ArrayList<Template>> mTpls) throws PromtServiceException
  {
    try
    {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("from", GetSourceRFCPrefix(dirId));
      params.put("to", GetTargetRFCPrefix(dirId));
      ResponseHandlerString2 responseHandler = new ResponseHandlerString2();
      String responseStr = callMethodInternal("GetProfiles", params, responseHandler);
      ArrayList<Template> tpls = new ArrayList<Template>();

      JSONArray jsArray = new JSONArray(responseStr);
      for (int i = 0; i < jsArray.length(); i++)
      {
        String tid = jsArray.getJSONObject(i).getString("Guid");
        String tname = jsArray.getJSONObject(i).getString("Name");
        tpls.add(new Template(tname, tid));
      }
      mTpls.put(dirId, tpls);
    }

    catch (RuntimeException e)
    {
      e.getMessage();
    }
    catch (Exception r)
    {
      throw new PromtServiceException(r);
    }
  }

  /**
   * Fetches every direction's templates in one GetPtsInfo call. Its body is the JSON string
   * "topics", because a single parameter with an empty key is sent as a bare string. The reply's
   * Topics array holds key/value entries: key is a direction id and value is an array of objects
   * with Name and Guid. A runtime error stops the loop, but lists already stored stay in mTpls.
   */
  private void parseTemplateList2(Map<String, ArrayList<Template>> mTpls) throws PromtServiceException
  {
    try
    {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("", "topics");
      ResponseHandlerString2 responseHandler = new ResponseHandlerString2();
      String responseStr = callMethodInternal("GetPtsInfo", params, responseHandler);
      JSONObject jsObj = new JSONObject(responseStr);
      JSONArray jsTopics = jsObj.getJSONArray("Topics");

      for (int i = 0; i < jsTopics.length(); i++)
      {
        String dirId = jsTopics.getJSONObject(i).getString("key");
        ArrayList<Template> tpls = new ArrayList<Template>();
        JSONArray jsArray = jsTopics.getJSONObject(i).getJSONArray("value");
        for (int j = 0; j < jsArray.length(); j++)
        {
          String tname = jsArray.getJSONObject(j).getString("Name");
          String tid = jsArray.getJSONObject(j).getString("Guid");
          tpls.add(new Template(tname, tid));
        }
        mTpls.put(dirId, tpls);
      }
    }

    catch (RuntimeException e)
    {
      e.getMessage();
    }
    catch (Exception r)
    {
      throw new PromtServiceException(r);
    }
  }

  @Override
  public ArrayList<Integer> getInputLangs(int outputId)
  {
    // Inserts Slid.Auto at the front when the base class's list lacks it; if the list already has
    // it, that entry stays where it is.
    ArrayList<Integer> list = super.getInputLangs(outputId);
    if (!list.contains(Slid.Auto.Id()))
    {
      list.add(0, Slid.Auto.Id());
    }

    return list;
  }

  // parses the response body into a DOM document
  private class ResponseHandlerDocument implements ResponseHandler<Document>
  {

    public ResponseHandlerDocument()
    {
    }

    /**
     * On 200 the body bytes are decoded with the platform default charset and passed through
     * Html.fromHtml. The resulting plain text, with markup stripped and entities decoded, is
     * parsed as XML; if that text is empty, the raw bytes are parsed instead. Any other status, or
     * a parser failure, becomes ClientProtocolException, and for a bad status the code is the
     * message.
     */
    public Document handleResponse(HttpResponse response) throws IOException
    {
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        int responseCode = response.getStatusLine().getStatusCode();
        switch (responseCode)
        {
        case HttpStatus.SC_OK:

          byte[] byteArray = EntityUtils.toByteArray(response.getEntity());
          Spanned marked_up = Html.fromHtml(new String(new String(byteArray, 0, byteArray.length)));
          String xmlResponse = marked_up.toString();

          Document document = null;
          if (xmlResponse.length() > 0)
          {
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(xmlResponse));
            document = builder.parse(inStream);
          }
          else
          {
            document = builder.parse(new ByteArrayInputStream(byteArray));
          }

          return document;

        default:
          throw new ClientProtocolException(Integer.toString(responseCode));
        }
      }
      catch (ParserConfigurationException e)
      {
        throw new ClientProtocolException();
      }
      catch (SAXException e)
      {
        throw new ClientProtocolException();
      }
    }
  }

  // parses the response body into a DOM document
  private class ResponseHandlerDocument2 implements ResponseHandler<Document>
  {

    public ResponseHandlerDocument2()
    {
    }

    /**
     * Reads the body as UTF-8 through getResponseBody and parses it directly, with no
     * Html.fromHtml pass; non-200 statuses and parser failures become ClientProtocolException.
     */
    public Document handleResponse(HttpResponse response) throws IOException
    {
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        int responseCode = response.getStatusLine().getStatusCode();
        switch (responseCode)
        {
        case HttpStatus.SC_OK:

          String xmlResponse = getResponseBody(response.getEntity());
          Document document = builder.parse(new InputSource(new StringReader(xmlResponse)));
          return document;

        default:
          throw new ClientProtocolException(Integer.toString(responseCode));
        }
      }
      catch (ParserConfigurationException e)
      {
        throw new ClientProtocolException();
      }
      catch (SAXException e)
      {
        throw new ClientProtocolException();
      }
    }
  }

  /**
   * Handler for most REST calls: returns the UTF-8 body, which getResponseBody joins without line
   * breaks.
   */
  private class ResponseHandlerString2 implements ResponseHandler<String>
  {
    public ResponseHandlerString2()
    {
    }

    public String handleResponse(HttpResponse response) throws IOException
    {
      //entity
      int responseCode = response.getStatusLine().getStatusCode();

      switch (responseCode)
      {
      case HttpStatus.SC_OK:
        String xmlResponse = getResponseBody(response.getEntity());
        response.getEntity().consumeContent();
        return xmlResponse;

      // For a 500, getError500Msg extracts the server's error text, which travels as a
      // PromtServiceException cause that callMethodInternal unwraps. An empty message falls
      // through to the default case and gives a plain ClientProtocolException.
      case 500:
        String msg500 = getError500Msg(responseCode, response);

        if (!msg500.isEmpty())
        {
          throw new ClientProtocolException(Integer.toString(responseCode), new PromtServiceException(responseCode, msg500));
        }

      default:
        throw new ClientProtocolException(Integer.toString(responseCode));
      }
    }
  }

  /**
   * Returns the body as plain text after Html.fromHtml, so tags vanish and entities such as &amp;
   * become characters. It is used for feedback, language detection, URL translation and text
   * translation in m_isUnix mode.
   */
  private class ResponseHandlerString implements ResponseHandler<String>
  {

    public ResponseHandlerString()
    {
    }

    public String handleResponse(HttpResponse response) throws IOException
    {
      int responseCode = response.getStatusLine().getStatusCode();

      switch (responseCode)
      {
      case HttpStatus.SC_OK:

        byte[] byteArray = EntityUtils.toByteArray(response.getEntity());
        Spanned marked_up = Html.fromHtml(new String(new String(byteArray, 0, byteArray.length)));
        String xmlResponse = marked_up.toString();

        return xmlResponse.toString();

      case 500:
        String msg500 = getError500Msg(responseCode, response);

        if (!msg500.isEmpty())
        {
          throw new ClientProtocolException(Integer.toString(responseCode), new PromtServiceException(responseCode, msg500));
        }

      default:
        throw new ClientProtocolException(Integer.toString(responseCode));
      }
    }
  }

  /**
   * Pulls a readable message out of a 500 body. If the body starts with <Fault, the message is the
   * text between <Message> and </Message>, where 9 is the length of <Message>; so
   * <Fault><Message>No dir</Message></Fault> gives No dir. If the body starts with {, it is the
   * JSON Message field. Any other body, an unreadable body or another status gives the empty
   * string. Reading the body consumes the entity.
   */
  private String getError500Msg(int responseCode, HttpResponse response)
  {
    String res = "";

    if (responseCode == 500)
    {
      String msg = "";

      try
      {
        msg = getResponseBody(response.getEntity());
      }
      catch (Exception e)
      {

      }

      if (!msg.isEmpty())
      {
        if (msg.indexOf("<Fault") == 0)
        {
          int s = msg.indexOf("<Message>");
          int f = msg.indexOf("</Message>");
          if (-1 != s && -1 != f)
          {
            res = msg.substring(s + 9, f);
          }
        }
        else
        { //JSON format
          if (msg.indexOf("{") == 0)
          {
            try
            {
              JSONObject jObject = (JSONObject) new JSONTokener(msg).nextValue();
              res = jObject.getString("Message");
            }
            catch (Exception e)
            {

            }
          }
        }
      }
    }

    return res;
  }

  /**
   * Reads the whole entity as UTF-8, line by line. readLine drops line terminators, so a body a\nb
   * comes back as ab. A null entity throws IllegalArgumentException, and a null content stream
   * gives the empty string. An IOException is rethrown unchecked through sneakyThrow.
   */
  public String getResponseBody(final HttpEntity entity)
  {
    try
    {
      if (entity == null)
        throw new IllegalArgumentException("HTTP entity may not be null");

      InputStream instream = entity.getContent();

      StringBuilder s = new StringBuilder();
      if (instream == null)
      {
        return "";
      }
      BufferedReader bufReader = null;
      try
      {
        if (entity.getContentLength() > Integer.MAX_VALUE)
        {
          throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        bufReader = new BufferedReader(new InputStreamReader(instream, HTTP.UTF_8));
        String ln;

        while ((ln = bufReader.readLine()) != null)
        {
          s.append(ln);
        }
      }
      catch (Throwable e)
      {
        instream.close();
        if (bufReader != null)
        {
          bufReader.close();
        }
        throw e;
      }

      instream.close();
      bufReader.close();

      return s.toString();
    }
    catch (IOException e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Copies each entry into a JSONObject; keys and values must be Strings, or the casts throw
   * ClassCastException.
   */
  private static JSONObject getJsonObjectFromMap(Map params) throws JSONException
  {
    Iterator iter = params.entrySet().iterator();

    JSONObject holder = new JSONObject();

    while (iter.hasNext())
    {
      Map.Entry pairs = (Map.Entry) iter.next();
      holder.put((String) pairs.getKey(), (String) pairs.getValue());
    }

    return holder;
  }

  /**
   * Takes the params and scheme registry of a default client and builds a new client over
   * ThreadSafeClientConnManager, which can run requests from several threads at once.
   */
  public static DefaultHttpClient getThreadSafeClient()
  {
    DefaultHttpClient client = new DefaultHttpClient();
    ClientConnectionManager mgr = client.getConnectionManager();
    HttpParams params = client.getParams();

    DefaultHttpClient externalClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
    return externalClient;
  }

  /**
   * The one entry point for server calls; it returns whatever responsehendler builds. Failures are
   * mapped as follows. A ClientProtocolException carrying a PromtServiceException rethrows that
   * cause, and other protocol errors are wrapped. SocketTimeoutException gives 1005,
   * UnknownHostException 404 and any other IOException 400. Anything else is logged and wrapped.
   * The three IOException subtypes must be caught before IOException itself.
   */
  private <T> T callMethodInternal(String method, Map<String, String> params, ResponseHandler<T> responsehendler) throws PromtServiceException
  {
    T result = null;
    try
    {
      // In the m_isUnix branch the URL is mURL plus the method name with no separator, because
      // getUrl leaves mURL ending in /. Callers pass GetPtsInfo with null params, which goes out
      // as a GET. Every other method is a form POST, so params must not be null there. Timeouts of
      // 120 seconds are set on the shared client's params on each call.
      if (m_isUnix)
      {
        if (mHttpClient == null)
        {
          mHttpClient = getThreadSafeClient();
        }

        URI url = new URI(mURL + method);

        HttpUriRequest httpMethod;
        if ("GetPtsInfo" == method)
        {
          httpMethod = new HttpGet(url);
        }
        else
        {
          httpMethod = new HttpPost(url);
          HttpPost pha = (HttpPost) httpMethod;
          List<BasicNameValuePair> arguments = new ArrayList<BasicNameValuePair>(params.size());

          for (Map.Entry<String, String> param : params.entrySet())
          {
            arguments.add(new BasicNameValuePair(param.getKey(), param.getValue()));
          }

          pha.setEntity(new UrlEncodedFormEntity(arguments, HTTP.UTF_8));
        }

        HttpParams httpParams = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 120 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 120 * 1000);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        httpMethod.setHeader("User-Agent", HEADER_USER_AGENT);
        result = mHttpClient.execute(httpMethod, responsehendler);

        return result;
      }

      // In the REST branch the URL is mURL, a slash and the method, for example
      // .../services/v1/rest.svc/TranslateText.
      String serverURI = mURL + "/" + method;

      if (null == mHttpClient)
      {
        mHttpClient = new DefaultHttpClient();
        // The interceptor checks every response for a Set-Cookie value containing PAPP_, keeps the
        // whole header value in promtSession and saves it to file. Errors inside it are ignored,
        // so they never fail the request.
        mHttpClient.addResponseInterceptor(new HttpResponseInterceptor()
        {
          @Override
          public void process(HttpResponse response, HttpContext context)
          {
            try
            {
              Header[] respcookies = null;
              int count = 0;
              respcookies = response.getHeaders("Set-Cookie");
              if (null == respcookies)
              {
                return;
              }

              count = respcookies.length;
              if (count <= 0)
              {
                return;
              }

              for (int i = 0; i < count; ++i)
              {
                Header respcookie = respcookies[i];
                String cook = respcookie.getValue();
                if (cook.indexOf("PAPP_") != -1)
                {
                  promtSession = cook;
                  saveSessionId();
                }
              }
            }
            catch (Exception e)
            {
            }
          }
        });

        // NTLM is registered only when no forms cookie is available and a user name exists, and
        // only while the client is being created; a cookie obtained later does not undo this.
        if (null == getAuthCookie() && 0 < mUser.length())// forms auth not used
        {
          //http client ntlm support
          NTCredentials creds = new NTCredentials(mUser, mPassw, "", mDomain);
          mHttpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
          mHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
        }

        HttpParams httpParams = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
      }

      HttpPost httpPost = new HttpPost(serverURI);

      httpPost.setHeader("Content-Type", "application/json");
      // Accept depends on the method: XML for GetWordEdInfo (matched ignoring case), HTML for
      // GetTranslateUrlRef, and JSON for everything else.
      if (method.equalsIgnoreCase("GetWordEdInfo"))
      {
        httpPost.setHeader("Accept", "application/xml");
      }
      else if (method.equalsIgnoreCase("GetTranslateUrlRef"))
      {
        httpPost.setHeader("Accept", "text/html, application/xhtml+xml, */*");
      }
      else
      {
        httpPost.setHeader("Accept", "application/json");
      }
      httpPost.setHeader("User-Agent", HEADER_USER_AGENT);

      String sCookHeader = "";
      // BrowserCompatSpec formats the auth cookie as one Cookie header whose text reads Cookie:
      // name=value; below, that text is split at the colon into header name and value.
      sCookHeader = (getAuthCookie() == null) ? "" : new BrowserCompatSpec().formatCookies(new ArrayList<Cookie>()
      {
        {
          add(getAuthCookie());
        }
      }).get(0).toString();
      CookieManager.getInstance().acceptCookie();
      CookieManager.getInstance().setAcceptCookie(true);

      // Only translate-type calls carry the session cookie. It is appended after a semicolon to
      // the auth cookie, or starts a new Cookie header when there is none; for example Cookie:
      // .ASPXAUTH=abc;S=1;. promtSession is then cleared, so the value is sent once until the
      // interceptor captures a new one.
      if ((method.equalsIgnoreCase(ACT_TRANSLATE_WORD) || method.equalsIgnoreCase(ACT_TRANSLATE_TEXT) || method.equalsIgnoreCase(ACT_TRANSLATE_URL) || method.equalsIgnoreCase("GetWordEDInfo")) && null != promtSession)
      {
        sCookHeader = sCookHeader.isEmpty() ? "Cookie: " : sCookHeader + ";";
        sCookHeader += this.promtSession;
        this.promtSession = null;
      }
      if (!sCookHeader.isEmpty())
      {
        httpPost.setHeader(sCookHeader.split(":")[0], sCookHeader.split(":")[1]);
      }

      if (null != params)
      {
        // A single parameter with an empty key is sent as a bare JSON string; for example, an
        // empty key with the value topics gives the body "topics". Otherwise the whole map becomes
        // one JSON object. With null params no body is set.
        if (params.size() == 1 && params.keySet().toArray()[0].toString().length() == 0)
        {
          String strParams = "\"" + params.values().toArray()[0] + "\"";
          httpPost.setEntity(new StringEntity(strParams, HTTP.UTF_8));
        }
        else
        {
          List<BasicNameValuePair> arguments = new ArrayList<BasicNameValuePair>(params.size());

          for (Map.Entry<String, String> param : params.entrySet())
          {
            arguments.add(new BasicNameValuePair(param.getKey(), param.getValue()));
          }

          JSONObject holder = getJsonObjectFromMap(params);
          httpPost.setEntity(new StringEntity(holder.toString(), HTTP.UTF_8));
        }
      }

      result = mHttpClient.execute(httpPost, responsehendler);

      closeConnection();

      return result;
    }

    catch (ClientProtocolException e)
    {
      closeConnection();
      if (null != e.getCause() && e.getCause() instanceof PromtServiceException)
      {
        throw (PromtServiceException) e.getCause();
      }

      throw new PromtServiceException(e);
    }

    catch (SocketTimeoutException e)
    {
      closeConnection();
      throw new PromtServiceException(1005);
    }

    catch (UnknownHostException e)
    {
      closeConnection();
      throw new PromtServiceException(404);
    }
    catch (IOException e)
    {
      closeConnection();
      e.printStackTrace();
      throw new PromtServiceException(400);
    }
    catch (Exception r)
    {
      Log.e(PTSConnector.class.getSimpleName(), "PTSConnector error", r);
      closeConnection();
      throw new PromtServiceException(r);
    }
  }

  /**
   * Posts title and text to addfeedback and returns the reply as plain text; a service error is
   * rethrown unchecked.
   */
  public String sendFeedback(String name, String description)
  {
    try
    {
      Map<String, String> pairs = new HashMap<String, String>();

      pairs.put("title", name);
      pairs.put("text", description);

      String result = callMethodInternal(ACT_SEND_FEEDBACK, pairs, new ResponseHandlerString());

      return result;
    }
    catch (PromtServiceException e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Returns the cached forms cookie while it has no expiry date or expires in the future. Once it
   * has expired, it logs in again through CreateAuthCookie, which makes network calls and may
   * return null, and stores that result. Returns null when forms auth is disabled or no cookie was
   * obtained.
   */
  private Cookie getAuthCookie()
  {
    if (m_bFormsAuthDisabled)
    {
      return null;
    }

    if (m_authCookie == null)
    {
      return null;
    }

    Date expiryDate = m_authCookie.getExpiryDate();
    if (expiryDate == null || expiryDate.after(new Date()))
    {
      return m_authCookie;
    }
    else
    {
      m_authCookie = CreateAuthCookie();
      return m_authCookie;
    }
  }

  public String getUrl()
  {
    return mURL;
  }

  public String getUserName()
  {
    // Always joins with a backslash, so an empty domain gives \name, and in m_isUnix mode the
    // domain is followed by a lone backslash.
    return mDomain + "\\" + mUser;
  }

  public String getUserPassw()
  {
    return mPassw;
  }

  /**
   * Checks reachability by making the same listing call that parseDirectionList starts with and
   * discarding the reply; any exception, including PromtServiceException, gives false.
   */
  public boolean ping()
  {
    boolean res = false;
    try
    {
      if (m_isUnix)
      {
        ResponseHandlerString2 responsehendler = new ResponseHandlerString2();
        callMethodInternal("GetPtsInfo", null, responsehendler);
      }
      else
      {
        ResponseHandlerString2 responsehendler = new ResponseHandlerString2();
        callMethodInternal("GetLanguagePairs", null, responsehendler);
      }

      res = true;
    }
    catch (Exception e)
    {
    }

    return res;
  }

  @Override
  public void cancel()
  {
  }

  @Override
  public String tarnslateUrl(String url) throws PromtServiceException
  {
    try
    {
      String httpString = "http://";
      String certificateString = "https://";

      Map<String, String> pairs = new HashMap<String, String>();
      String result;

      String urlWithoutProto = normalizeForXML(url);

      String urlWithProto = (urlWithoutProto.indexOf(httpString) != -1
                             || urlWithoutProto.indexOf(certificateString) != -1) ? urlWithoutProto : httpString + urlWithoutProto;

      if (!m_isUnix)
      {
        pairs.put("from", GetSourceRFCPrefix(_getActiveDirection()));
        pairs.put("to", GetTargetRFCPrefix(_getActiveDirection()));
        pairs.put("profile", _getActiveTpl());
        pairs.put("url", urlWithProto);
        pairs.put("auto", "true");

        result = callMethodInternal(ACT_TRANSLATE_URL, pairs, new ResponseHandlerString());
      }
      else
      {
        final URI serverURI = new URI(mURL + ACT_TRANSLATE_URL);
        String encodedURL = URLEncoder.encode(urlWithProto, "UTF-8");
        //parameters
        String fullUrl = String.format("%s?from=%s&to=%s&profile=%s&url=%s&auto=true", serverURI, GetSourceRFCPrefix(_getActiveDirection()), GetTargetRFCPrefix(_getActiveDirection()), _getActiveTpl(), encodedURL);
        result = fullUrl;
      }

      return result;
    }
    catch (Exception r)
    {
      throw new PromtServiceException(r);
    }
  }

  /**
   * Keeps promtSession up to its first semicolon, so S=1; path=/ becomes S=1. It writes that value
   * with the current time in milliseconds as a small XML file in the external cache directory, and
   * writes nothing when that directory is unavailable. Errors are only printed.
   */
  private void saveSessionId()
  {
    FileOutputStream fos = null;
    try
    {
      String path = PMTUtils.getExternalCacheDir(appContext);
      if (null == path)
      {
        return;
      }

      int sz = promtSession.indexOf(";");
      if (-1 == sz)
      {
        sz = promtSession.length();
      }
      char[] chars = new char[sz];
      promtSession.getChars(0, sz, chars, 0);
      String sessId = new String(chars);

      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      stringBuilder.append("<Cookie>\n");
      stringBuilder.append("<" + TAG_PTS_SESSION_ID + ">" + sessId + "</" + TAG_PTS_SESSION_ID + ">\n");
      Date d = new Date();
      stringBuilder.append("<" + TAG_COOKIE_TIME + ">" + d.getTime() + "</" + TAG_COOKIE_TIME + ">\n");
      stringBuilder.append("</Cookie>");

      fos = new FileOutputStream(new File(path, COOKIE_FILE_NAME));
      fos.write(stringBuilder.toString().getBytes("utf-8"));
      fos.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (IllegalFormatException ife)
    {
      ife.printStackTrace();
    }

    catch (FormatterClosedException ffe)
    {
      ffe.printStackTrace();
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (null != fos)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Restores promtSession only when the saved Time is at most 30 minutes (1,800,000 ms) old,
   * adding back the semicolon that saveSessionId removed. A missing file, a missing or non-numeric
   * Time, or an XML error leaves promtSession unchanged.
   */
  private void loadSessionId()
  {
    FileInputStream fis = null;
    try
    {
      String path = PMTUtils.getExternalCacheDir(appContext);
      if (null == path)
      {
        return;
      }

      fis = new FileInputStream(new File(path, COOKIE_FILE_NAME));

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document doc = factory.newDocumentBuilder().parse(fis);

      if (doc != null)
      {
        String sTime = getChildNodeValue(doc, TAG_COOKIE_TIME);
        long cachedTime = Long.parseLong(sTime);
        Date now = new Date();
        if ((now.getTime() - cachedTime) <= 30 * 60 * 1000)
        {
          promtSession = getChildNodeValue(doc, TAG_PTS_SESSION_ID);
          promtSession += ";";
        }
      }
    }
    catch (NumberFormatException e)
    {
    }
    catch (FileNotFoundException e)
    {
    }
    catch (RuntimeException ex)
    {
      ex.printStackTrace();
    }
    catch (SAXException saxe)
    {
    }
    catch (ParserConfigurationException pce)
    {
      pce.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (null != fis)
      {
        try
        {
          fis.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Returns the value of the only child of the first element named tagName that has exactly one
   * child, which is normally its text. Null or empty arguments, no such element, or an error give
   * null.
   */
  private String getChildNodeValue(Document doc, String tagName)
  {
    if (null == doc)
    {
      return null;
    }

    if (null == tagName)
    {
      return null;
    }

    if (tagName.length() <= 0)
    {
      return null;
    }

    String result = null;

    try
    {
      NodeList nlist = doc.getElementsByTagName(tagName);
      for (int i = 0; i < nlist.getLength(); ++i)
      {
        Node n = nlist.item(i);
        NodeList childs = n.getChildNodes();
        if (childs.getLength() == 1)
        {
          result = childs.item(0).getNodeValue();
          break;
        }
      }
    }
    catch (Exception e)
    {
      result = null;
    }

    return result;
  }

  @Override
  public Pair<String, Boolean> translateSimple(String in)
  {
    return translateText(in);
  }

  /**
   * Translates in with the active direction and template and returns (text, false). Outside
   * m_isUnix mode it may instead return a dictionary entry as serialized XML with true. An empty
   * source prefix triggers language detection first. Any failure, including a detected pair that
   * is not available, is rethrown unchecked.
   */
  @Override
  public Pair<String, Boolean> translateText(String in)
  {
    try
    {
      boolean hasSpaces = in.indexOf(' ') > 0 || in.indexOf('\t') > 0;
      Map<String, String> pairs = new HashMap<String, String>();

      pairs.put("text", in);

      String from = GetSourceRFCPrefix(_getActiveDirection());
      String to = GetTargetRFCPrefix(_getActiveDirection());

      pairs.put("to", to);

      // DetectTextLanguage returns a quoted code, and the quotes are removed, so "en" becomes en.
      // The pair of that code and the target must exist in m_dirsIds; otherwise an exception
      // carrying the localized alert that names the pair is thrown. If the pair exists, it becomes
      // the active direction.
      if (0 == from.length())
      {
        String responseStr = callMethodInternal(ACT_DETECT_TEXT_LANG, pairs, new ResponseHandlerString());
        responseStr = responseStr.replaceAll("\"", "");
        from = responseStr;

        int outDid = Slid.MakeDirId(Slid.FromRFCPrefix(from), Slid.FromRFCPrefix(to));
        String rfcPrefixes = m_dirsIds.get(Integer.toString(outDid));
        if (rfcPrefixes == null || rfcPrefixes.isEmpty())
        {
          int s = Slid.FromRFCPrefix(from).Id();
          int t = Slid.FromRFCPrefix(to).Id();
          String pairName = serviceListner.getHelper().getLangPairName(new Pair<Integer, Integer>(s, t));
          String alertMsg = appContext.getResources().getString(R.string.alert_dir_not_available, pairName);

          throw new Exception(alertMsg);
        }

        setActiveDirection(Slid.FromRFCPrefix(from).Id(), Slid.FromRFCPrefix(to).Id(), true);
      }

      pairs.put("from", from);
      pairs.put("profile", _getActiveTpl());

      String result;

      //EDinfo
      if (!m_isUnix)
      {
        pairs.put("removeLinebreaks", "false");

        try
        {
          Map<String, String> pairsW = new HashMap<String, String>();

          pairsW.put("from", GetSourceRFCPrefix(_getActiveDirection()));
          pairsW.put("to", GetTargetRFCPrefix(_getActiveDirection()));
          pairsW.put("word", in);

          Boolean isHasDict = false;

          ResponseHandlerString2 rs = new ResponseHandlerString2();
          result = callMethodInternal("GetWordEDInfo", pairsW, rs);

          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = factory.newDocumentBuilder();
          InputSource is = new InputSource(new StringReader(result));
          Document doc = builder.parse(is);
          Element el = doc.getDocumentElement();

          // A reply without any cform element counts as no dictionary entry; the lookup is then
          // retried once with the word in lowercase before falling back to full translation.
          isHasDict = (doc.getElementsByTagName("cform").getLength() == 0) ? false : true;
          if (!isHasDict)
          {
            pairsW.put("word", in.toLowerCase());
            result = callMethodInternal("GetWordEDInfo", pairsW, new ResponseHandlerString2());
            doc = builder.parse(new InputSource(new StringReader(result)));
            el = doc.getDocumentElement();
            isHasDict = (doc.getElementsByTagName("cform").getLength() == 0) ? false : true;
          }

          if (isHasDict)
          {
            if (el != null)
            {
              // When a dictionary entry was found, the root element is serialized by
              // getStringFromNode and returned flagged true.
              return new Pair<String, Boolean>(getStringFromNode(el), true);
            }

            return new Pair<String, Boolean>(doc.getFirstChild().getNodeValue(), false);
          }
        }
        catch (Exception r)
        {
          // Any failure in the dictionary lookup is only printed, and control falls through to
          // plain text translation.
          r.printStackTrace();
        }
      }

      // m_isUnix replies become plain text through Html.fromHtml; REST replies are kept as the raw
      // UTF-8 JSON body.
      ResponseHandler<String> trHandler = m_isUnix ? new ResponseHandlerString() : new ResponseHandlerString2();
      result = callMethodInternal(ACT_TRANSLATE_TEXT, pairs, trHandler);

      //unescape
      if (!m_isUnix)
      {
        try
        {
          // A REST reply is a JSON string literal, so JSONTokener decodes its quotes and escapes;
          // "a\nb" becomes a, a newline, b. If the value is not a string, the cast fails and the
          // raw reply is kept.
          result = (String) new JSONTokener(result).nextValue();
        }
        catch (Exception e)
        {
        }
      }

      return new Pair<String, Boolean>(result, false);
    }
    catch (Exception e)
    {
      throw sneakyThrow(e);
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // Callers write throw sneakyThrow(e). T is inferred as RuntimeException there, and a cast to a
    // type variable is not checked at run time, so the original checked exception leaves the
    // method unchanged and undeclared.
    throw (T) t;
  }

}
