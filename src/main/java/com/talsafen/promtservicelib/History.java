/*
 * Keeps the translation history as a queue, oldest entry at the head, persisted as XML in
 * app-private storage. open lazily loads the file through read into one static cache shared by
 * every instance. add, addOnlyKey, remove and clear edit that cached queue in place and then call
 * save, which copies it and writes it on an AsyncTask via writeHisory. mLock guards both the lazy
 * load and each file write. read also moves entries flagged favorite into Favorites and rewrites
 * the file so the flag is dropped.
 */
package com.talsafen.promtservicelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SimpleAdapter;


import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class History {
	private static final String HISTORY_FILE_NAME = "History";

	public static final String KEY_SOURCE = "source";
	public static final String KEY_RESULT = "result";
	public static final String KEY_TEMPLATE = "template";
	public static final String KEY_POSITION = "pos";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_TRANSL = "translation";
	public static final String KEY_SRC = "srcId";
	public static final String KEY_TRG = "trgId";
	public static final String KEY_PROVIDER = "provider";
	public static final String ACTION_USE_HISTORY = "com.talsafen.promtservicelib.ACTION_USE_HISTORY";
	
	public static final String KEY_WORD = "word";
	
	/**
	 * Shared by all History instances; null until the first open with a non-null context, then the
	 * same queue object is returned and mutated.
	 */
	static private Queue<HistoryElement> mCache = null;
	static private Object mLock = new Object();
	
	public History() {
	}
	
	public static History get() {
		return new History();
	}

	/**
	 * A null context gets a fresh, uncached empty queue; otherwise the file is read once and later
	 * calls return the cached queue.
	 */
	public Queue<HistoryElement> open( Context cx ) {
		if ( cx == null ) {
			return new LinkedList<HistoryElement>();
		}
		else {
			synchronized (mLock) {
				if ( mCache == null ) {
					mCache = read(cx);
				}
			}
		}
		
		return mCache;
	}
	
	/**
	 * Builds a new queue in file order. A missing or malformed file, or a bad entry, is logged and
	 * ends parsing, keeping the entries read before it.
	 */
	public Queue<HistoryElement> read( Context cx ) {
		Queue<HistoryElement> result = new LinkedList<HistoryElement>();
		
		FileInputStream fileinputstream = null;
		
		Boolean saveChanges = false;
		
		try {
			fileinputstream = cx.openFileInput(getFileName());
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fileinputstream);    		
            fileinputstream.close();
			
    		NodeList nodelist = document.getChildNodes().item(0).getChildNodes();
    		
    		// Starts at 1 because writeHisory emits "<history> " with a trailing space, so the
    		// first child is a whitespace text node; the entries follow with no separators.
    		for(int i = 1; i < nodelist.getLength(); i++)
    		{
    			Node currentnode = nodelist.item(i);
    			HistoryElement elem = new HistoryElement();
    			
    			// Fields are read by position and must follow writeHisory's order. An empty text
    			// element reads as an empty string, while an empty number element throws and stops
    			// at that entry.
    			elem.key = currentnode.getChildNodes().item(0).getTextContent();
    			elem.translation = currentnode.getChildNodes().item(1).getTextContent();
    			elem.short_translation = currentnode.getChildNodes().item(2).getTextContent();
    			elem.url = currentnode.getChildNodes().item(3).getTextContent();
    			elem.src = Integer.parseInt(currentnode.getChildNodes().item(4).getChildNodes().item(0).getNodeValue());
    			elem.trg = Integer.parseInt(currentnode.getChildNodes().item(5).getChildNodes().item(0).getNodeValue());
    			elem.srcId = Integer.parseInt(currentnode.getChildNodes().item(6).getChildNodes().item(0).getNodeValue());
    			elem.trgId = Integer.parseInt(currentnode.getChildNodes().item(7).getChildNodes().item(0).getNodeValue());
    			elem.template = currentnode.getChildNodes().item(8).getTextContent();
    			elem.favorite = false;
   			
    			// Конвертируем в избранное
    			if ( currentnode.getChildNodes().item(9) != null && currentnode.getChildNodes().item(9).getChildNodes().item(0) != null )
    				if ( Boolean.parseBoolean( currentnode.getChildNodes().item(9).getChildNodes().item(0).getNodeValue() ) ) {
    					
    					// Stored favorites are copied into Favorites, capped at 1000, and
    					// saveChanges triggers a rewrite. writeHisory always writes an empty
    					// favorite element, so each entry converts only once.
    					Favorites.get().add(cx, elem, 1000);
 
    					saveChanges = true;
    				}
    			
    			if ( currentnode.getChildNodes().item(10) != null && currentnode.getChildNodes().item(10).getChildNodes().getLength() > 0 ) { 
    				elem.provider =  currentnode.getChildNodes().item(10).getChildNodes().item(0).getNodeValue();
    			}
    			
    			// When the word element is missing or "0", the entry counts as a phrase only if
    			// both key and short translation contain a space. Example: "big cat" / "gros chat"
    			// gives false, and "cat" / "chat" gives true.
    			String word = "0";
    			
    			try {
    				word = currentnode.getChildNodes().item(11).getChildNodes().item(0).getNodeValue();
    			} catch (Exception e) {
    			}	
    			
    			if ( word.equals("0") ) {
    				if( elem.key.contains(" ") && elem.short_translation.contains(" ")) {
    					elem.word = false;
    				}
    				else 
    					elem.word = true;
    			}
    			else 
    				elem.word = Boolean.parseBoolean( word );
    			
    			result.add( elem );
    		}
		}
		catch (Exception exception)
		{
            exception.printStackTrace();			
     	}    		
		
		finally
		{
			try
			{
				if (fileinputstream != null)
					fileinputstream.close();
			}
			catch (Exception exception2)
			{}
		}
		
		// The rewrite saves this freshly read queue, after the input stream is closed.
		if ( saveChanges ) 
			this.save(cx, result);
		
		return result;
	}

	/**
	 * Copies the queue so the background write iterates a stable list while callers keep mutating
	 * the cache. Returns true at once; write failures are swallowed on the worker thread.
	 */
	public boolean save( final Context cx, final Queue<HistoryElement> mHistory ) {
		final Queue<HistoryElement> snapshot = new LinkedList<HistoryElement>(mHistory);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					writeHisory(cx, snapshot);
				} catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();

		return true;
	}
	
	/**
	 * Holding mLock makes concurrent saves write whole files one after another. Fields are written
	 * in the order read expects. The translation goes in CDATA unescaped, the other text fields go
	 * through BaseConnector.normalizeForXML, and String.valueOf turns a null url, template or
	 * provider into the text "null".
	 */
	private boolean writeHisory(Context cx, Queue<HistoryElement> mHistory) {
		synchronized (mLock) {
			Queue<HistoryElement> history = new LinkedList<HistoryElement>();
			
			HistoryElement[] elems = new HistoryElement[mHistory.size()];
			
			mHistory.toArray(elems);
			
			for(int i = 0; i < mHistory.size(); i++)
				history.add(elems[i]);

			StringBuffer xml = new StringBuffer(
			  "<history> ");	    	
			    	
			  while(history.peek() != null) {
				  HistoryElement elem = history.poll();
				  
			      xml.append("<HistoryElement>")
			      .append("<key>")
			      .append(BaseConnector.normalizeForXML(elem.key))
			      .append("</key>")
			      .append("<translation>");
			      xml.append("<![CDATA[")
    				.append(elem.translation)
    				.append("]]>");
			      xml.append("</translation>")
			      .append("<short_translation>")
			      .append(BaseConnector.normalizeForXML(elem.short_translation))
			      .append("</short_translation>")
			      .append("<url>")
			      .append(BaseConnector.normalizeForXML(String.valueOf(elem.url)))
			      .append("</url>")
			      .append("<src>")
			      .append(String.valueOf(elem.src))
			      .append("</src>")
			      .append("<trg>")
			      .append(String.valueOf(elem.trg))
			      .append("</trg>")
			      .append("<srcId>")
			      .append(String.valueOf(elem.srcId))
			      .append("</srcId>")
			      .append("<trgId>")
			      .append(String.valueOf(elem.trgId))
			      .append("</trgId>")
				  .append("<template>")
			      .append(BaseConnector.normalizeForXML(String.valueOf(elem.template)))
			      .append("</template>")
			      .append("<favorite>")
			      .append("</favorite>")
			      .append("<provider>")
			      .append(BaseConnector.normalizeForXML(String.valueOf(elem.provider)))
			      .append("</provider>")
			      .append("<word>")
			      .append(elem.word)
			      .append("</word>")
			      .append("</HistoryElement>");
			  }
			  
			  xml.append("</history>");
			  
	    	FileOutputStream fileoutputstream2 = null;
			try
			{
				// Mode 0 is private and replaces the existing file; the method returns true
				// whether or not the write succeeded.
				fileoutputstream2 = cx.openFileOutput(getFileName(), 0);
				fileoutputstream2.write(xml.toString().getBytes("utf-8"));
				fileoutputstream2.flush();
				
				return true;
			}
			catch (Exception exception1)
			{
				exception1.printStackTrace();
			}
			finally
			{
				try
				{
					if (fileoutputstream2 != null)
						fileoutputstream2.close();
				}
				catch(Exception exception2) 
				{}			
			}
						
			return true;
		}
	}

	/**
	 * Removes any entry with the same key, srcId, trgId and template, evicts the head if the rest
	 * still number maxElements, then appends and saves. Example with maxElements 3: [A,B,C] plus
	 * new D gives [B,C,D]; [A,B,C] plus a repeat of B gives [A,C,B].
	 */
	public boolean add( Context cx, HistoryElement element, int maxElements ) 
	{
		if ( element == null ) return false;
		
		try
		{
			Queue<HistoryElement> nhist = open(cx);
			
			// Если существует тот же элемент - удаляем
			HistoryElement[] elems = new HistoryElement[nhist.size()];

			// Все элементы из очереди во временный массив
			nhist.toArray(elems);
			
			// Пустая очередь
			nhist.clear();
			
			// В очередь записываем весь массив, исключая найденный
			for(int i = 0; i < elems.length; i++) {
				if ( !( elems[ i ].key.equals(element.key) && elems[ i ].srcId == element.srcId && elems[ i ].trgId == element.trgId  &&
						elems[ i ].template.equals( element.template ) ) )
					nhist.add(elems[ i ]);
			}
			
			// Если встретилось максимальное число -  удаляем первый элемент
			if ( nhist.size() == maxElements)
				nhist.poll();
			
			// Добавляем
			nhist.add( element );
			
			return save(cx, nhist);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}		
		
		return false;
	}

	/**
	 * Same as add, but any entry with an exactly equal key is replaced, regardless of languages or
	 * template.
	 */
	public boolean addOnlyKey( Context cx, HistoryElement element, int maxElements ) 
	{
		if ( element == null ) return false;
		
		try
		{
			Queue<HistoryElement> nhist = open(cx);
			
			// Если существует тот же элемент - удаляем
			HistoryElement[] elems = new HistoryElement[nhist.size()];

			// Все элементы из очереди во временный массив
			nhist.toArray(elems);
			
			// Пустая очередь
			nhist.clear();
			
			// В очередь записываем весь массив, исключая найденный
			for(int i = 0; i < elems.length; i++) {
				if ( !( elems[ i ].key.equals(element.key) ) )
					nhist.add(elems[ i ]);
			}
			
			// Если встретилось максимальное число -  удаляем первый элемент
			if ( nhist.size() == maxElements)
				nhist.poll();
			
			// Добавляем
			nhist.add( element );
			
			return save(cx, nhist);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}		
		
		return false;
	}

	/**
	 * Clears the shared cached queue itself, so every holder sees it empty, then persists the
	 * empty list.
	 */
	public void clear( Context cx ) {
		Queue<HistoryElement> nhist = this.open(cx);
		
		try {
			nhist.clear();
		
			save(cx, nhist);
		}
		catch ( Exception e ) {}
	}
	
	/**
	 * setCancelable(false) stops back or outside taps from closing the dialog. Yes clears the
	 * history and then passes the same dialog and button id to listener; no only closes the
	 * dialog.
	 */
	public void clearWithAlert( final Context cx , final DialogInterface.OnClickListener listener ) {
		new androidx.appcompat.app.AlertDialog.Builder(cx)
				.setMessage(R.string.clear_history_alert)
				.setTitle(R.string.clear_history_title)
				.setCancelable(false)
				.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								History.this.clear(cx);
								
								if ( listener != null)
									listener.onClick(dialog, id);
							}
						})
				.setNegativeButton( R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.show();
	}	
	
	/**
	 * Same flow as clearWithAlert, built with the platform AlertDialog.
	 */
	public void clearWithAlert_oldgui( final Context cx , final DialogInterface.OnClickListener listener ) {
		new AlertDialog.Builder(cx)
				.setMessage(
						R.string.clear_history_alert)
				.setTitle(
						R.string.clear_history_title)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								History.this.clear(cx);
								
								if ( listener != null)
									listener.onClick(dialog, id);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.show();
	}	
	
	/**
	 * File name inside the app's private files directory, used by both read and writeHisory.
	 */
	protected String getFileName() {
		return HISTORY_FILE_NAME;
	}

    /**
     * Binds KEY_SOURCE to R.id.source and KEY_RESULT to R.id.target in each lv_item_history row.
     */
    public static SimpleAdapter getSimpleAdapter( Context cx, ArrayList<HashMap<String, Object>> mapArray ) {
    	return new SimpleAdapter(cx, mapArray, R.layout.lv_item_history, 
    			new String [] { History.KEY_SOURCE, History.KEY_RESULT }, 
    			new int [] {R.id.source, R.id.target});
    }	
    
	/**
	 * Returns the full translation of the oldest entry whose key matches, ignoring case, or null.
	 */
	public String getTranslation( Context cx, String key ) {
		if ( key == null ) return null;
		
		Queue<HistoryElement> nhist = this.open(cx);
		
		HistoryElement[] elems = new HistoryElement[nhist.size()];

		// Все элементы из очереди во временный массив
		nhist.toArray(elems);
			
		for(int i = 0; i < elems.length; i++) {
			if ( elems[ i ].key.equalsIgnoreCase( key ))
				return elems[ i ].translation;
		}
		
		return null;
	}
	
	// Возвращает элемент истории, связанный с данными aServiceIntent.
	public HistoryElement getElement( Context context, Intent aServiceIntent ) {
		// Needs all three extras; it matches key, short translation and template exactly, and the
		// oldest match wins. Missing extras or any exception yield null.
		Bundle extras = aServiceIntent.getExtras();
		
		HistoryElement resultElement = null;
		
		if ( extras == null ) return null;
		
		Queue<HistoryElement> history = this.open(context);
		
		try {
			String result = extras.getString(History.KEY_RESULT);
			String source = extras.getString(History.KEY_SOURCE);
			String template = extras.getString(History.KEY_TEMPLATE);
			
			if ( source == null || result == null || template == null ) return resultElement;
			
			for( HistoryElement historyElement : history ) {
				if ( historyElement.key.equals(source) && historyElement.short_translation.equals(result) && 
					historyElement.template.equals(template) ) {
					resultElement = historyElement;
					
					break;
				}
			}
		}
		catch ( Exception e )
		{}
		
		return resultElement;
	}
	
	/**
	 * position is a zero-based index from the head. Queue.remove relies on equals, which
	 * HistoryElement does not override, so the entry is matched by reference. An out-of-range
	 * position removes nothing and skips the save.
	 */
	public boolean remove( Context context, int position ) {
		Queue<HistoryElement> qhist = open( context );
		
		try {
			HistoryElement[] elems = new HistoryElement[qhist.size()];
			int j = 0;
			boolean result = false;
			
			qhist.toArray(elems);
		
			for(int i = 0; i < elems.length; i++) {
				if ( j == position )
					result = qhist.remove( elems[ i ] );
				
				j++;
			}
			
			if ( result ) 
				save(context, qhist);
			
			return result;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}		
		
		return false;
	}	
	
	/**
	 * Returns the live cached queue, not a copy.
	 */
	public Queue<HistoryElement> getElements( Context context ) {
		return open( context );
	}
}
