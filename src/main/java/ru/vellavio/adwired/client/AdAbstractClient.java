/*
 * Runs one HTTP exchange on a background thread. start creates and starts a worker once. The
 * worker asks the subclass for a URL and opens a connection into the shared connection field. It
 * then lets the subclass configure that connection in setConnectionSettings and use it in
 * startInteraction, and finally disconnects. Exceptions from any step are logged through AWLog
 * rather than thrown to the caller.
 */
package ru.vellavio.adwired.client;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import ru.vellavio.adwired.utilites.AWLog;

public abstract class AdAbstractClient {    
    
	protected static final String MASTER_SERVER = "http://master.adwired.mobi/";
	
	protected HttpURLConnection connection;
    private ClientThread clientThread;
    
    protected AdAbstractClient() {};
    
    //===========================================================================================
    //  PUBLIC METHODS
    //===========================================================================================
    
    public void start()
    {
        // The thread is created once and started only while still NEW, so later calls do nothing
        // and each instance performs at most one exchange, since a Thread cannot be restarted.
        if (clientThread == null)
            clientThread = new ClientThread();   
        
        if (clientThread.getState() == Thread.State.NEW)
            clientThread.start();
    }
    
    //===========================================================================================
    //  PRIVATE INNER CLASSES
    //===========================================================================================
    
    private class ClientThread extends Thread
    {
        private ClientThread()
        {
            this.setPriority(NORM_PRIORITY);            
        }
        
        @Override
        public void run()
        {
            super.run();
            
            try
            {
                // initializeConnection logs its own errors instead of throwing, so
                // startInteraction runs even when opening failed, and connection may then still be
                // null.
                initializeConnection();
                startInteraction();                
            }
            catch (Exception error)
            {
                AWLog.getInstance().writeErrorLine(error);
            }
            finally
            {
            	// Runs after success or failure, so the connection is released whenever the thread
            	// ends.
            	disposeConnection();
            }
        }
    }
    
    
    private void initializeConnection() 
    {    
    	try {
    		
            URL url = getURL();

            // Both branches store into the HttpURLConnection field; a URL with a non-HTTP scheme
            // makes the cast throw, which the catch below logs.
            if (url.toString().startsWith("https")) connection = (HttpsURLConnection) url.openConnection();
            else connection = (HttpURLConnection) url.openConnection();
            
            setConnectionSettings();
            
        } catch (Exception error) {
        	AWLog.getInstance().writeErrorLine(error);
        }
    }
    
    private void disposeConnection()
    {
    	// connection stays null when getURL or openConnection failed.
    	if (connection != null)
    		connection.disconnect();
    }
    
    //===========================================================================================
    //  PROTECTED ABSTRACT METHODS
    //===========================================================================================
    
    protected abstract void startInteraction();
    protected abstract void onInteractionFinished(boolean success);
    protected abstract URL getURL();
    protected abstract void setConnectionSettings();
}
