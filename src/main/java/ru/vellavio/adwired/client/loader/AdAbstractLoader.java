/*
 * Downloads a document over GET and feeds it to the IAdParser given at construction, keeping the
 * result for getParsedElement. readInput runs on the worker thread and reports the outcome through
 * onInteractionFinished: true when parsing returned, false when any step threw. Subclasses must
 * set context before start, since it is handed to the parser.
 */
package ru.vellavio.adwired.client.loader;

import android.content.Context;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.vellavio.adwired.client.AdAbstractClient;
import ru.vellavio.adwired.utilites.AWLog;

public abstract class AdAbstractLoader extends AdAbstractClient {
	
	protected IAdParser parser;
	protected XmlPullParser pullParser;
	protected Object parsedElement;
	protected Context context;
	
	protected AdAbstractLoader(IAdParser parser) {
		super();
		this.parser = parser;
	}
	
	public Object getParsedElement() {
		return parsedElement;
	}
	
	@Override
	protected void startInteraction() {
		readInput();
	}
	
	//===========================================================================================
    //   PARSING INPUT TO ADBANNER OBJECT OR XML OBJECT
    //===========================================================================================
	
	protected void readInput() {
		InputStream inputStream = null;
		
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParser = pullParserFactory.newPullParser();

            // Fetching the input stream is what sends the request, so a connection or HTTP error
            // surfaces here and is reported as failure.
            inputStream = connection.getInputStream();
            pullParser.setInput(inputStream, null);
            
			parsedElement = parser.parse(context, pullParser);
			onInteractionFinished(true);
		}
		catch (Exception error) {
			AWLog.getInstance().writeErrorLine(error);
			onInteractionFinished(false);
		}
		finally {
			// The stream is closed even after a parse error; a failing close is only logged.
			if (inputStream != null)
				try {
					inputStream.close();
				} 
				catch (Exception error) {
					AWLog.getInstance().writeErrorLine(error);
				}
		}
	}
	
	@Override
	protected void setConnectionSettings() {
		try {
			
			connection.setDoOutput(false);
			connection.setDoInput(true);
			// Connect timeout in milliseconds; no read timeout is set here.
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
		} catch (Exception error) {
			AWLog.getInstance().writeErrorLine(error);
		}
	}		
}
