/*
 * Abstract base for connectors that send SOAP requests over HTTP and keep the available language
 * directions and templates per direction. A direction is an int packing the source code in the low
 * 16 bits and the target code in the high 16 bits, stored as a decimal string in Direction.id, in
 * the tpls keys and as the active direction. The lookup methods parse and unpack these strings to
 * list languages and templates. Requests are wrapped by addHeaderSOAP and sent with callMethod,
 * which returns the parsed DOM or throws PromtServiceException. Changes of the active direction
 * are reported to the listener set with setListner.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public abstract class BaseConnector implements IPromtConnector{
	public enum  DirectionFlags {
	    FlagNormal ,
	    FlagOnline  
	  }
	
	protected static  final String LOG_TAG = BaseConnector.class.getSimpleName();
	protected static  final String FORMAT_TEXT = "text";
	protected static  final String FORMAT_WORD = "word";
	protected static  final String FORMAT_URL = "url";
	
	/**
	 * Endpoint that callMethod opens directly, so it must be set before any request.
	 */
	protected URL urlConnection = null;
	protected IPromtServiceListener serviceListner = null;
	/**
	 * Packed direction id in decimal, e.g. "131075"; null until a direction is set, and the
	 * getters that parse it throw until then.
	 */
	private String activeDirId;
	private String activeTemplateName;
	private String translationProvider = "";
	private String translationTextUrl;
	protected boolean isCanceled = false;
	
	public static final String CACHE_FILE_NAME = "cacheConnector.xml";
	
	protected Context appContext = null;
	/**
	 * Keyed by the packed direction id in decimal; getTemplates parses each key.
	 */
	protected Map<String, ArrayList<Template>> tpls = null;
	protected  ArrayList<Direction> dirs = null;
	

	public BaseConnector(Context appContext) {
		this.appContext = appContext;
		dirs = new ArrayList<Direction>();
		tpls = new HashMap<String, ArrayList<Template>>();
	}
	
	/**
	 * Default for the base class: every language pair passes.
	 */
	public boolean checkDirVersion (int sourceCode, int targetCode) {
		return true;
	}
	
	/**
	 * Non-static inner class, so each instance is tied to an enclosing connector.
	 */
	public class Template{
		public String name;
		public String id;
		public Template(String aName, String aId) {
			name = aName;
			id = aId;
		}
	}
	
	/**
	 * id holds the packed direction id in decimal, which getDirections, getInputLangs and
	 * getOutputLangs parse; flags starts as FlagNormal.
	 */
	public class Direction{
		public String name;
		public String id;
		public DirectionFlags flags = DirectionFlags.FlagNormal; 
		public Direction(String aName, String aId) {
			name = aName;
			id = aId;
		}
		
		public void setFlags(DirectionFlags aFlags) {
			flags = aFlags;
		}
	}
	


	public boolean isTranslationProviderSupported() {
		return false;
	}

	/**
	 * Example: make_dir_id(3, 2) gives 3 | (2 << 16) = 131075; getSourceCode(131075) gives 3 and
	 * getTargetCode(131075) gives 2. The round trip holds only if the source code fits in 16 bits,
	 * because make_dir_id does not mask it.
	 */
	public static int getSourceCode(int dir_id) {
		return ( dir_id & 0xFFFF );
	}
	
	public static int getTargetCode(int dir_id) {
		return  dir_id >> 16;
	}
	
	public static int make_dir_id(int sCode, int tCode) {
		return (sCode | (tCode << 16));
	}
	
	public static int getIntDirId(String dirId) {
		return Slid.DirIdFromPrefix(dirId);
	}

	public static String getStringDirId(int dirId) {
		return Slid.PrefixFromDirId(dirId);
	}	
	
	/**
	 * Returns true if the connector cache file does not exist yet
	 */
	public static boolean isNeedInitDlg(Context context) {
		// Only a missing file means setup is needed; any other IOException, which here can only
		// come from close, yields false.
		try {
            FileInputStream inputStream =	context.openFileInput(CACHE_FILE_NAME);
        	inputStream.close();
        } catch (FileNotFoundException e) {
     		return true;
        } catch (IOException e) {
        	return false;
        }		
		return false;
	}
	
	
	protected int getSourceCodeActDirID() {
		// Integer.parseInt throws if no active direction has been set yet.
		return (Integer.parseInt(activeDirId) & 0xFFFF);
	}

	protected int getTargetCodeActDirID() {
		return (Integer.parseInt(activeDirId) >> 16);
	}

	@Override
	public void setActiveDirection(int sCode, int tCode, boolean changeView){
		// Nothing happens when the packed id equals the current one, so repeated calls raise no
		// events. RTL gravity depends only on the source language, and onChangeDirection fires
		// only when changeView is true.
		String newDirId = Integer.toString(make_dir_id(sCode, tCode));
		if (!newDirId.equals(activeDirId)) {
			activeDirId = newDirId;
			if (serviceListner != null)
				serviceListner.setRTLGravity((Slid.Arabic.Id() == sCode) || (Slid.Hebrew.Id() == sCode) || (Slid.Persian.Id() == sCode));
			if (changeView) {
				if (serviceListner != null)
					serviceListner.onChangeDirection();			
			}
		}
	}
	
	@Override
	public Pair<Integer, Integer> getActiveDirection(){
		return new Pair<Integer, Integer>(getSourceCodeActDirID(), getTargetCodeActDirID());
    }
    
	protected String _getActiveDirection(){
		return activeDirId;
    }
    
	protected void _setActiveDirection(String aActDir){
		activeDirId =aActDir;
    }

    @Override
    public String getActiveTpl(){
		return activeTemplateName;
    }
    
    protected String _getActiveTpl(){
		return activeTemplateName;
    }
    
    @Override
    public void setActiveTpl(String dirId){
		activeTemplateName = dirId;
    }	

	@Override
    public ArrayList<Integer> getDirections(){
		// If any id fails to parse, the whole result is null rather than a partial list.
		try {
			ArrayList<Integer> ret = new ArrayList<Integer>();
			for (Direction dir : dirs) {
				ret.add(Integer.parseInt(dir.id));
			}
			return ret;
		} catch (Exception e) {
		}
		return null;
    }
	
	protected void checkDirectionChanged(String new_dir) {
		// Requires an active direction already set, because compareTo is called on it. The new id
		// is stored before onChangeDirection runs, so the listener already sees it.
		// onChangeDirection runs on the calling thread, while setRTLGravity is posted to the main
		// looper.
		String sNew_dir_id = Integer.toString(getIntDirId(new_dir));
		if ((sNew_dir_id).compareTo(_getActiveDirection()) != 0) {
			int sCode = Slid.GetSource(new_dir).Id();
			_setActiveDirection(sNew_dir_id);
			if (serviceListner != null) {
				serviceListner.onChangeDirection();
				Handler main = new Handler(Looper.getMainLooper());
				main.post(new Runnable() {

					@Override
					public void run() {
						serviceListner.setRTLGravity((Slid.Arabic.Id() == sCode)
								|| (Slid.Hebrew.Id() == sCode)
								|| (Slid.Persian.Id() == sCode));
					}
				});
			}
		}
	}
    
	/**
	 * Each source appears once. With sCode 0, every source is returned; otherwise only the sources
	 * of directions whose target equals sCode, so the argument acts as a target. Example:
	 * directions 1→2, 3→2 and 1→3 with sCode 2 give [1, 3].
	 */
	@Override
    public ArrayList<Integer> getInputLangs(int sCode){
		try {
			ArrayList<Integer> ret = new ArrayList<Integer>();
			Iterator<Direction> keys = dirs.iterator();
			while (keys.hasNext()) {
				String dir = keys.next().id;
				int sourceCode = getSourceCode(Integer.parseInt(dir));
				int targetCode = getTargetCode(Integer.parseInt(dir));
				if (!ret.contains(sourceCode)) {
					if (sCode == 0) {
						ret.add(sourceCode);
						continue;
					}
					if (sCode != 0 && sCode == targetCode)
						ret.add(sourceCode);
				}
			}
			return ret;
		} catch (Exception e) {
		}
		return null;
    }
	
    /**
     * Mirror of getInputLangs: all targets for 0, otherwise the targets of directions whose source
     * equals tCode. Example: directions 1→2, 3→2 and 1→3 with tCode 1 give [2, 3].
     */
    @Override
    public ArrayList<Integer> getOutputLangs(int tCode){
		try {
			ArrayList<Integer> ret = new ArrayList<Integer>();
			Iterator<Direction> keys = dirs.iterator();
			while (keys.hasNext()) {
				String dir = keys.next().id;
				int sourceCode = getSourceCode(Integer.parseInt(dir));
				int targetCode = getTargetCode(Integer.parseInt(dir));
				if (!ret.contains(targetCode)) {
					if (tCode == 0) {
						ret.add(targetCode);
						continue;
					}
					if (tCode != 0 && tCode == sourceCode)
						ret.add(targetCode);
				}
			}
			return ret;
		} catch (Exception e) {
		}
		return null;
    }

    /**
     * Matches each tpls key against the packed id, or accepts any key when sCode is the Auto id;
     * HashMap order is unspecified, so with Auto whichever entry comes first is used. Templates
     * with empty names are dropped. No matching key returns null rather than an empty list, and so
     * does a parse failure.
     */
    @Override
    public ArrayList<Pair<String,String>> getTemplates(int sCode, int tCode){
		try {
			ArrayList<Pair<String,String>> ret = new ArrayList<Pair<String,String>>();
			int dir = make_dir_id(sCode, tCode);
			Iterator<Entry<String, ArrayList<Template>>> it = tpls.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ArrayList<Template>> pairs = it.next();
				if (Integer.parseInt(pairs.getKey()) == dir || Slid.Auto.Id() == sCode) {
					ArrayList<Template> list = pairs.getValue();
					Iterator<Template> it2 = list.iterator();
					while (it2.hasNext()) {
						Template val = it2.next();
						if (val.name.length() > 0)
							ret.add(new Pair<String,String>(val.name, val.id));
					}
					// only the first matching direction is returned
					return ret;
				}
				else {
					continue;
				}
			}
		} catch (Exception e) {
		}
		return null;
    }
    
    @Override
    public boolean isCanceled() {
    	return isCanceled;
    }
	/**
	 * The flag is only ever set here; nothing in this class clears it.
	 */
	public void cancel() {
		isCanceled = true;		
	}
    
    /**
     * POSTs a SOAP body and returns the parsed response. Each failure becomes a
     * PromtServiceException: 503 for a timeout, 404 for an unknown host, 400 for other I/O errors,
     * the status itself when it is not 200, and 2001 to 2003 for XML errors.
     */
    protected Document callMethod(String action, String data,
			Map<String, String> headers) throws PromtServiceException {
		// Making HTTP request
		try {
		    DataOutputStream wr = null;
		    HttpURLConnection connection = (HttpURLConnection)urlConnection.openConnection();      
		    connection.setDoInput (true);
		    connection.setDoOutput (true);
		    connection.setUseCaches (false);
		    connection.setRequestMethod("POST"); 
		    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8"); 
		    // The length counts UTF-8 bytes, matching what is written below, not String.length().
		    connection.setRequestProperty("Content-Length", "" +                       
		             Integer.toString(data.getBytes("utf-8").length));
		    // resolve the host up front so an unknown host is reported as such
		    InetAddress.getByName(urlConnection.getHost()).getHostAddress();
		    // Caller headers are applied after Content-Type and Content-Length, so they can
		    // replace them; SOAPAction is set afterwards and always wins.
		    if (headers != null)
		    	for(Entry<String, String> entry : headers.entrySet()) {
		    		connection.setRequestProperty(entry.getKey(), entry.getValue());
		    	}
		    connection.setRequestProperty("SOAPAction",action); 
		    // The quoted SaveTranslation action gets a 4-second read timeout; every other action
		    // gets 60 seconds.
		    if ("\"http://tempuri.org/SaveTranslation\"".equals(action)){
		    	connection.setReadTimeout(4000);
		    }else{		    
		    	connection.setReadTimeout(60000);
		    }
		    	
		    long t1 = System.currentTimeMillis();
		    // Send request
		      wr = new DataOutputStream (connection.getOutputStream ());
		      wr.write (data.getBytes("utf-8"));
		      wr.flush ();
		      wr.close ();
		      // Non-200 statuses are thrown before the body is read, since getInputStream throws
		      // on error statuses.
		      int code = connection.getResponseCode();
		      if (code != HttpURLConnection.HTTP_OK)
		    	  throw new PromtServiceException(code);
		      InputStream in = connection.getInputStream();
			  log(String.format("HttpRequest: %s - %d ms", action, System.currentTimeMillis() - t1));
			
			// Parse response
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting DOCTYPE blocks entity declarations in the response; if the parser
				// lacks this feature, parsing goes on with its defaults.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			Document ret;
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The timer restarts so the second log times parsing alone; the first timed the
				// send and the wait for the response.
				t1 = System.currentTimeMillis();
				ret = db.parse(in);
			} finally {
				in.close ();
			}
			log(String.format("Parse: %s - %d ms", action, System.currentTimeMillis() - t1));
			
			return ret;
		} catch (SocketTimeoutException toe) {
			throw new PromtServiceException(503);
		} catch (UnknownHostException uhe) {
			throw new PromtServiceException(404);
		} catch (IOException ioe) {
			throw new PromtServiceException(400);
		} catch (SAXException e) {
			throw new PromtServiceException(2001);
		}catch (ParserConfigurationException pce) {
			throw new PromtServiceException(2002);
		} catch (DOMException e) {
			throw new PromtServiceException(2003);
		}
	}
    
	protected String getTextContent(Node node) {
			return node.getTextContent();
	}
	
	/**
	 * request is inserted verbatim, so any text in it must already be escaped, e.g. with
	 * normalizeForXML.
	 */
	public String addHeaderSOAP(String request) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "\t<soap:Body>"
				+ request + "\t</soap:Body>" + "</soap:Envelope>";
	}

	public String getTrProvider() {
		return translationProvider;
	}

	public void setTrProvider(String trProvider) {
		translationProvider = trProvider;
	}

	/**
	 * Both getters return the same field.
	 */
	public String getBaseTrTextUrl() {
		return translationTextUrl;
	}
	public String getTrTextUrl() {
		return translationTextUrl;
	}

	public void setTrTextUrl(String trTextUrl) {
		translationTextUrl = trTextUrl;
	}

	public void setListner(IPromtServiceListener listener) {
		serviceListner = listener;
	}
	
    /**
     * Escapes the five XML specials, e.g. "a<b & c" becomes "a&lt;b &amp; c", and "" gives "".
     * Iteration stops at the first U+FFFF, which equals DONE.
     */
    public static String normalizeForXML(String s)  
    {  
        StringBuilder sb = new StringBuilder();  
        StringCharacterIterator iter = new StringCharacterIterator(s);  
        for (char c = iter.current(); c != CharacterIterator.DONE; c = iter.next())   
        {  
            switch (c)  
            {  
                case '<': sb.append("&lt;"); break;  
                case '>': sb.append("&gt;"); break;  
                case '\"': sb.append("&quot;"); break;  
                case '\'': sb.append("&#039;"); break;  
                case '&': sb.append("&amp;"); break;  
                default: sb.append(c); break;  
            }  
        }  
        return sb.toString();  
    }  

    /**
     * Drops the five XML specials instead of escaping them, so "a<b & 'c'" becomes "ab  c"; like
     * normalizeForXML, it stops at U+FFFF.
     */
    public static String normalizeForJS(String s)  
    {  
        StringBuilder sb = new StringBuilder();  
        StringCharacterIterator iter = new StringCharacterIterator(s);  
        for (char c = iter.current(); c != CharacterIterator.DONE; c = iter.next())   
        {  
            switch (c)  
            {  
                case '<': sb.append(""); break;  
                case '>': sb.append(""); break;  
                case '\"': sb.append(""); break;  
                case '\'': sb.append(""); break;  
                case '&': sb.append(""); break;  
                default: sb.append(c); break;  
            }  
        }  
        return sb.toString();  
    }  

	
	/**
	 * Debug log under the class's simple name.
	 */
	public static void log(String msg) {
		Log.d(LOG_TAG, msg);
	}

}
