/*
 * Wraps a native translation engine behind Java methods and adds install, logging and license
 * activation around it. Initialize copies the bundled "langs" assets into the data directory once,
 * adds a separator to an existing log, calls native Init, and either marks the object ready or
 * throws TranslatorException built from the error held in _last_error, which setLastError writes.
 * Every other engine method first passes checkInit. Text crosses the native boundary as UTF-16LE
 * bytes without a byte-order mark. activate posts device data to a server on a worker thread,
 * waits for it, and stores the returned license JSON, which getLicense later reads back.
 */
package com.talsafen.translator;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translator facade for android implementation
 */
public class Translator {

    /**
     * Holds the context only while Initialize runs and is null again afterwards, so getResolver
     * returns a resolver only during native Init.
     */
    private Context _ctx = null;
    /**
     * Cleared at the start of each Initialize and checked right after Init; a non-empty value
     * makes Initialize throw.
     */
    private String _last_error = null;
    /**
     * Written by the activation worker thread and read after join by getErrorMsg, which puts it in
     * place of license errors.
     */
    private String _activation_error = null ;
    /**
     * Set only at the end of a successful Initialize; checkInit rejects engine calls while it is
     * false.
     */
    boolean _isInitialized = false;
    /**
     * copyFile sets it when an asset opened but could not be copied; InstallData then skips
     * writing the ptdata marker.
     */
    private boolean _copy_failed = false;


   /**
    *  Initialize translator engine
    *
    * @param 	context android context
    * @param    dataPath path to dir containing ptdata
    * @param    key optional key passed to the engine, may be an empty string
    * @throws 	TranslatorException
    */
    public void Initialize(Context context, String dataPath, String key)
    {
        // Resets the error so that only errors raised during this call make it throw.
        _last_error = null;
        // getResolver depends on this for the duration of Init.
        _ctx = context;

        InitLog(context);

        // The data must be in dataPath before native Init runs on it.
        InstallData(context, dataPath);

        Init(dataPath, key, context.getApplicationInfo().nativeLibraryDir);
        _ctx = null;
        // On error the method throws before _isInitialized is set, so engine calls on this object
        // still fail in checkInit.
        if ( _last_error != null && !_last_error.isEmpty() )
        {
        	throw new TranslatorException(getErrorMsg(_last_error));
        }

        _isInitialized = true;
    }

    /**
     *  Initialize translator engine
     *
     * @param 	context android context
     * @param    dataPath path to dir containing ptdata
     * @throws 	TranslatorException
     */
     public void Initialize(Context context, String dataPath)
     {
     	// Passes an empty key.
     	Initialize( context, dataPath, "");
     }

    /**
     * Get list of available translation directions
     *
     * @return 	string array of directions
     * @throws 	TranslatorException
     */
     public String[] getDirections()
    {
    	checkInit();
        return GetDirections();
    }

    /**
     * Get list of available topics for the specified direction
     *
     * @return 	string array of topics ids
     * @throws 	TranslatorException
     */
     public String[] getTopics(String dir)
    {
    	checkInit();
        return GetTopics(dir);
    }

    /**
     * Get topic name
     *
     * @return 	string topic name
     */
     public String getTopicName(String dir, String topic)
    {
    	// Decodes the native bytes as UTF-16LE with no byte-order mark, the same format
    	// TranslateText uses.
    	return new String(GetTopicName(dir, topic), Charset.forName("UnicodeLittleUnmarked"));
    }


    /**
     * Translate string
     *
     * @return 	translated string
     * @throws 	TranslatorException
     */
     public String TranslateText(String dir, String str, String topic)
    {

    	checkInit();

        // The direction is lowercased before it reaches the engine. getCString adds a zero
        // terminator, so "ab" becomes the six bytes 61 00 62 00 00 00.
        byte b[] =  Translate(dir.toLowerCase(), getCString(str), topic);
        return new String(b,  Charset.forName("UnicodeLittleUnmarked"));
    }

    /**
     * Translate file
     *
     * @throws 	TranslatorException
     */
     public void TranslateFile(String dir, String path_in, String path_out, String topic)
    {
    	checkInit();
        File fIn = new File(path_in);
        File fOut = new File(path_out);

        try {

            // Java's "UTF-16" decoder reads a byte-order mark when one is present and otherwise
            // assumes big-endian.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader( new FileInputStream(fIn), "UTF-16"));


            // The UTF-16 encoder writes a big-endian byte-order mark followed by big-endian text.
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter( new FileOutputStream(fOut), "UTF16"));

            String str = "";
            // Each line is translated on its own, and the original line terminators are replaced
            // by the platform line separator.
            while ((str = br.readLine()) != null)
            {
                // A TranslatorException thrown here is not an IOException, so it propagates
                // unchanged instead of being wrapped.
                bw.write(TranslateText(dir, str, topic));
                bw.newLine();
            }

            bw.flush();
            bw.close();
            br.close();

        } catch (IOException e) {
            // Read and write failures are logged and then rethrown as the unchecked
            // TranslatorException.
            Log.e("myLogs", "TranslateFileError:" + e.toString());
            throw new TranslatorException("TranslateFileError:" + e.toString());
        }

    }


    /**
     * Initialize trial activation on server
     * @param server server address
     * @param lic_path path to file to store license info
     * @param device_id device id
     * @param clinet_id client id
     */

    public void activate(final String server, final String lic_path, final String device_id,final String clinet_id)
    {
        // Clears errors left over from an earlier activation.
        _activation_error = null;

        // Android throws NetworkOnMainThreadException for network calls on the main thread, so the
        // request runs on a worker. The join below still makes activate block until the worker
        // finishes.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                final int queryCount = 3;
                String result = "";

                // Makes at most three attempts and stops at the first non-empty response. A thrown
                // exception or a null result from callActivate, which happens on a non-200 status,
                // leads to another attempt.
                for (int i = 0; i < queryCount; i++) {
                    try {
                        result = callActivate(server, getActivationData(device_id, clinet_id));
                        if (           result != null
                                && !result.isEmpty()) {
                        	// A later success clears the errors that earlier attempts recorded.
                        	_activation_error = null;
                            break;
                        }
                    } catch (Exception e) {
                        _activation_error = String.format("Activation error: %s", e.toString());
                        e.printStackTrace();
                    }
                }

                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        JSONObject license = jsonObject.optJSONObject("license");
                        String signature = jsonObject.optString("signature");
                        String _result = jsonObject.optString("result");

                        // The whole response object is saved, not only the license part. Without a
                        // license, the server's "result" text becomes the activation error.
                        if (license != null) {
                            saveLicense(lic_path,jsonObject);
                        } else {
                        	_activation_error = String.format("Activation failed: %s", _result);
                        }

                    } catch (Exception e) {
                    	_activation_error = String.format("Activation license error: %s", e.toString());
                    }
                }

            }
        });

        t.start();
        try {
            // If the caller is interrupted, the stack trace is printed and activate returns while
            // the worker may still be running.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Get license string
     *
     * @return 	string license or empty string
     */
    public String getLicense(String lic_path, String server, String device_id, String clinet_id)
    {

        StringBuilder text = new StringBuilder();
        String line;
        BufferedReader br = null;

        try {
            File f = new File(lic_path);

            // Activation runs only when no license file exists yet.
            if (!f.exists()) {
                activate(server, lic_path, device_id, clinet_id);
            }

            // Checked again because activate may have created the file.
            if(f.exists()) {
                FileInputStream inputStream = new FileInputStream(f);
                br = new BufferedReader(
                        new InputStreamReader(inputStream));

                // Each line is followed by '\n', so a file holding the single line {} is returned
                // as "{}\n".
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }

                br.close();
                return text.toString();
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached when the file is still missing after activation or when reading fails.
        return "";
     }

	/**
	 * Get translation directions bin versions
	 *
	 * @throws 	TranslatorException
	 */
	public DirVersion getDirVersion(String dir)
	{
		checkInit();
		// Both versions come from separate native calls for the same direction.
		DirVersion ver = new DirVersion();
		ver.LingVersion = GetDirLingVersion(dir);
		ver.BinVersion = GetDirBinVersion(dir);
		return ver;
	}

    /**
     * Clear engines
     *
     * @throws 	TranslatorException
     */
    public void Clear()
    {
    	checkInit();
        // Only the native engines are cleared; _isInitialized stays true.
        ClearEngines();
    }

    /**
     * Set last error
     *
     */
    public void setLastError( String err_folder)
    {
         // Initialize throws with this text if it is non-empty when native Init returns.
         _last_error = err_folder;
    }

    private native void ClearEngines();

	private native void Init(String path, String key, String libPath);

	private native String[] GetDirections();

    private native String[] GetTopics(String dir);

    private native byte[] GetTopicName(String dir, String topicId);

    /**
     * Receives getCString's bytes, which are UTF-16LE with a trailing zero unit despite the
     * parameter name, and returns UTF-16LE bytes.
     */
    private native byte[] Translate(String dir, byte[] utf8, String topic);

	private native long GetDirLingVersion(String dir);

	private native long GetDirBinVersion(String dir);

    static
    {
        // Runs once when the class is first initialized, so these libraries are loaded before any
        // native method is called. A library that cannot be found makes System.loadLibrary throw
        // UnsatisfiedLinkError.
        System.loadLibrary("crystax");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("langs");
        System.loadLibrary("promtrange");
        System.loadLibrary("promtldb");
        System.loadLibrary("sqlite3");
        System.loadLibrary("translator");

        System.loadLibrary("PromtTranslator");

    }

    private void InitLog(Context context)
    {
    	 try {
	    		// The logs directory sits under the app's external files directory; see
	    		// getExternalFilesDir for the fallback path.
	    		String path = getExternalFilesDir(context) + "/logs";
	    		File externalFilesDir = new File(path);
	    		// When the directory does not exist yet, it is only created. When it already
	    		// exists and promt.log is present, a separator block is appended so that output
	    		// from this run is kept apart from earlier runs.
	    		if(!externalFilesDir.exists()){
	    		     boolean success = externalFilesDir.mkdir();
	    		}
	    		else {
	    			File dstFile = new File(path + "/promt.log");

	    			if (dstFile.exists())
	    			{
	    				Writer output = null;
	    				output = new FileWriter(dstFile, true);
	    		    	output.write("\n");
	    		    	output.write("------------------------------------------------------------\n");
	    		    	output.write("\n");
	    				output.flush();
	    		        output.close();
	    			}
	    		}
	    	} catch (Exception e) {

	    	}

    }

    // copies the "langs" assets into the data dir once; the ptdata file marks it as done
    private  void InstallData(Context ctx, String dst)
    {
        // The marker file is checked first, so later calls skip the copy entirely.
        File f = new File(dst +"/ptdata");
        if (!f.exists()) {
    		// Reset before copying so a failure from an earlier run does not carry over.
    		_copy_failed = false;
    		copyFileOrDir(ctx, dst+ "/", "langs");
    		// Without a marker, the next Initialize copies everything again; the same happens if
    		// createNewFile fails, because that error is ignored.
    		if (!_copy_failed) {
    			try {
    				f.createNewFile();
    			} catch (IOException e) {
    			}
    		}
        }
    }

    // copies an asset file, or the files of an asset dir, to the given path
    private void copyFileOrDir(Context ctx, String path, String dir)
    {
        AssetManager assetManager = ctx.getAssets();
        String assets[] = null;
        try {
            Log.i("tag", "copyFileOrDir() "+dir);
            // AssetManager.list returns an empty array for a plain file, so such a name is copied
            // as a single file.
            assets = assetManager.list(dir);
            if (assets.length == 0) {
                copyFile(ctx, path, dir);
            } else
            {
                // Directories named images, sounds or webkit, compared ignoring case, are not
                // copied at all.
                if (dir.compareToIgnoreCase("images") == 0 ||
                    dir.compareToIgnoreCase("sounds") == 0 ||
                    dir.compareToIgnoreCase("webkit") == 0)
                {
                    return;
                }
                String fullPath =  path + dir;
                Log.i("tag", "path="+fullPath);
                File dir_file = new File(fullPath);
                if(!dir_file.exists()) {
                	dir_file.mkdirs();
                }
                Log.i("tag", "could not create dir "+fullPath);
                // Each entry goes straight to copyFile with no recursion. For example, dir "langs"
                // with entry "a.bin" becomes copyFile(ctx, path, "langs/a.bin"), which writes to
                // path + "langs/a.bin".
                for (int i = 0; i < assets.length; ++i) {
                    if (assets[i].isEmpty())
                        continue;
                    String p;
                    // An empty dir means the asset root, whose entries take no prefix.
                    if (dir.equals(""))
                        p = "";
                    else
                        p = dir + "/";

                    copyFile(ctx, path,  p + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }


    private void copyFile(Context ctx, String srcPath, String dir)
    {
        AssetManager assetManager = ctx.getAssets();
        String dstName = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            Log.i("tag", "copyFile() "+dir);
            in = assetManager.open(dir);
             dstName = dir;
            // For example, "langs/x.dat.jpg" is written to srcPath + "langs/x.dat".
            if (dstName.endsWith(".jpg"))
            {
            	// the target name drops the .jpg suffix
               dstName = srcPath + dstName.substring(0, dstName.length()-4 );
            }
            else
            {
            	dstName = srcPath + dstName;
            }

            // The parent directory has to exist already; copyFileOrDir creates it.
            out = new FileOutputStream(dstName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }catch(Exception e)        {
            Log.e("tag", "Exception in copyFile() of "+ dstName);
            Log.e("tag", "Exception in copyFile() "+e.toString());
            // The flag is set only when the asset opened. A missing asset makes open throw while
            // in is still null, so it does not block the ptdata marker.
            if (in != null) _copy_failed = true;
            try { if (in != null) in.close(); } catch (IOException ce) {}
            try { if (out != null) out.close(); } catch (IOException ce) {}

        }
    }

    private String callActivate(String server, String data) throws IOException {
    	HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();

        conn.setDoOutput( true);
        conn.setRequestMethod( "POST" );
        conn.setRequestProperty( "Content-Type", "application/json");
        conn.setRequestProperty( "Accept", "application/json");
        conn.setRequestProperty( "Expect", "100-continue");
        conn.setRequestProperty("Connection", "Keep-Alive");
        // The length is the UTF-8 byte count, not the character count; for example "é" is one
        // character but two bytes.
        conn.setRequestProperty( "Content-Length", Integer.toString( data.getBytes("utf-8").length ));

        DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
        wr.write( data.getBytes("utf-8"));
        wr.flush();
        wr.close();

        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);

        int statusCode = conn.getResponseCode();

        // Records the status code and returns null, which makes activate try again.
        if ( statusCode != HttpURLConnection.HTTP_OK) {
        	_activation_error =  String.format("Activation http error: %d",statusCode);
            return  null;
        }

        StringBuilder resultString =   new StringBuilder();
        // The body is decompressed only when the server reports gzip Content-Encoding.
        InputStream is = ("gzip".equals(conn.getContentEncoding()))?
        		new GZIPInputStream(conn.getInputStream()) : new BufferedInputStream(conn.getInputStream());


        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        // Lines are joined without separators, which leaves a JSON body's meaning unchanged.
        while ((line = reader.readLine()) != null) {
        	resultString.append(line);
        }

        return resultString.toString();
    }

    private String getActivationData(String deviceId, String clientId)
    {
        try {
            // The body holds fixed ip, sdk and os values together with the caller's client and
            // device ids.
            JSONObject jsonBodyObj = new JSONObject();
            jsonBodyObj.put("ip","127.0.0.1");
            jsonBodyObj.put("client_id", clientId);
            jsonBodyObj.put("sdk","1.0");
            jsonBodyObj.put("os", "android");
            jsonBodyObj.put("device_id", deviceId);

            return jsonBodyObj.toString();
        } catch (JSONException e) {
        	// A null here reaches callActivate, and the exception that follows is caught by
        	// activate's retry loop.
        	return null;
        }
    }

    private void saveLicense(String lic_path, JSONObject jsonObj)
    {
       try {
            // Overwrites any existing file and writes the JSON as UTF-8. Failures are only
            // printed, so activate records no error for them.
            FileOutputStream fOut = new FileOutputStream(lic_path, false);
            fOut.write( jsonObj.toString().getBytes("utf-8"));
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ContentResolver getResolver()
	{
		// This is non-null only between the two assignments to _ctx inside Initialize.
		if ( _ctx!=null ){
			return _ctx.getContentResolver();
		}

    	return null;
	}

    public static String getExternalFilesDir(Context context)
    {
    	File externalFilesDir = context.getExternalFilesDir(null);
    	String path =  (externalFilesDir != null) ? externalFilesDir.getPath() : null;

    	// If the platform returns no external files directory, the usual
    	// Android/data/<package>/files path under external storage is built instead.
    	if (path == null) {
    		path =  Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/files";
    	}

    	return path;
    }
    private byte[] getCString(String str)
    {
    	// The added '\0' encodes to the two zero bytes that end the buffer for the native side.
    	String s = str +'\0';

    	return s.getBytes(Charset.forName("UnicodeLittleUnmarked"));
    }



    private void checkInit()
	{
		if ( !_isInitialized ){
			throw new TranslatorException("Translator not initialized");
		}
	}

    String getErrorMsg(String s){
        if ( s!=null && !s.isEmpty() ){
            // A native error starting with "err_license" is replaced by the activation error when
            // one exists. For example, "err_license..." combined with "Activation http error: 403"
            // yields the second text. A null or empty input yields "".
            if ( s.startsWith("err_license") ){
                if ( _activation_error!=null && !_activation_error.isEmpty() ){
                    s = _activation_error;
                }
            }
            return s;
        }
        return "";
    }

    /**
     * As a non-static inner class it needs an enclosing Translator instance, which getDirVersion
     * supplies.
     */
    public class DirVersion {
		public long LingVersion;
		public long BinVersion;
	}
}
