/*
 * Base of the POST senders: a subclass gives the data object, getURL and onInteractionFinished,
 * and this class sets up the request and writes the body on the connection of AdAbstractClient.
 */
package ru.vellavio.adwired.client.submitter;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.vellavio.adwired.client.AdAbstractClient;
import ru.vellavio.adwired.utilites.AWLog;

/**
 * Posts the JSON of its data object to getURL() on the client thread. Success means the server
 * answered 200; either way onInteractionFinished is called once.
 */
public abstract class AdAbstractSubmitter extends AdAbstractClient {

	protected AdAbstractJSON json;

	protected AdAbstractSubmitter(AdAbstractJSON json) {
		super();
		this.json = json;
	}

	public String getJSONString() {
		// Null when toJSON fails or returns null, since the toString call then throws inside the
		// try.
		String jsonString = null;
		try {
			jsonString = json.toJSON().toString();
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		return jsonString;
	}

	@Override
	protected void setConnectionSettings() {
		try {
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
		} catch (Exception error) {
			AWLog.getInstance().writeErrorLine(error);
		}
	}

	@Override
	protected void startInteraction() {
		boolean success = false;
		OutputStream outputStream = null;
		try {
			// A null body makes getBytes throw, so a failed toJSON ends as an unsuccessful send.
			String body = getJSONString();
			outputStream = connection.getOutputStream();
			outputStream.write(body.getBytes("UTF-8"));
			outputStream.flush();
			// Only 200 counts; any other status, including other 2xx codes, is a failure.
			success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception error) {
			AWLog.getInstance().writeErrorLine(error);
		} finally {
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (Exception error) {
					AWLog.getInstance().writeErrorLine(error);
				}
		}
		// Runs after the stream is closed, whether or not sending threw.
		onInteractionFinished(success);
	}
}
