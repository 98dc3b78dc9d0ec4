/*
 * Downloads an XML document over HTTP as a one-shot AsyncTask. On the main thread it then stores
 * the document as the current XML file and tells each registered listener whether that worked. The
 * constructor parses the URL, and doInBackground fetches the body into responseString.
 * onPostExecute rewrites an iso-8859-1 declaration to UTF-8, writes the text to
 * PathManager.getCurrentXMLFilePath, then calls requestSuccessfull or requestFailed on every
 * listener. Listeners must be added before the task finishes to be notified.
 */
package com.zenvetec.xmlreaderlite.core;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UrlManager extends AsyncTask<String, Integer, Integer> implements
		ConnectionObservable {

	private Context context;
	private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	/**
	 * Result codes returned by doInBackground and checked in onPostExecute.
	 */
	public static Integer CONNECTION_SUCCESS = 1;
	public static Integer CONNECTION_ERROR = 0;
	private String responseString;
	private URL xmlUrl;
	private HttpClient serverConnection;
	private HttpGet getRequest;
	
	/**
	 * An unparseable url is only logged and leaves xmlUrl null; doInBackground then throws on
	 * xmlUrl.toString() and reports CONNECTION_ERROR.
	 */
	public UrlManager(Context cont, String url) {
		this.context = cont;
		try {
			this.xmlUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void removeListener(ConnectionListener toRemove) {
		this.listeners.remove(toRemove);
	}

	@Override
	public void addListener(ConnectionListener toAdd) {
		this.listeners.add(toAdd);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Stays null if cancellation is seen before the request. A cancelled AsyncTask calls
		// onCancelled, which is empty here, instead of onPostExecute, so listeners hear nothing.
		Integer result = null;
		try {
			System.setProperty("http.keepAlive", "false");
			serverConnection = new DefaultHttpClient();
			getRequest = new HttpGet(xmlUrl.toString());
			getRequest.setHeader("Content-Type", "text/plain");
			
			if (!isCancelled()) {
				HttpResponse response = serverConnection.execute(getRequest);
				HttpEntity entity = response.getEntity();
				EntityUtils.getContentCharSet(entity);
				// EntityUtils.toString decodes the body with the charset from the response's
				// Content-Type, falling back to ISO-8859-1 when none is given.
				this.responseString = EntityUtils.toString(entity);
				result = UrlManager.CONNECTION_SUCCESS;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = UrlManager.CONNECTION_ERROR;
		}
		return result;
	}
	
	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onProgressUpdate(final Integer... values) {
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (result == UrlManager.CONNECTION_SUCCESS) {
			FileOutputStream fos;
			try {
				// The text is already decoded and is written with the platform default charset
				// (UTF-8 on Android). Only the exact lowercase declaration is rewritten to match;
				// other spellings stay as they are.
				this.responseString = this.responseString.replace("encoding=\"iso-8859-1\"", "encoding=\"UTF-8\"");
				File fileDownloaded= new File(PathManager.getCurrentXMLFilePath(this.context));
				// Overwrites any earlier download. If the reader-core directory does not exist,
				// FileNotFoundException turns the result into an error.
				fos = new FileOutputStream(fileDownloaded);
				fos.write(this.responseString.getBytes());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = UrlManager.CONNECTION_ERROR;
			} catch (IOException e) {
				e.printStackTrace();
				result = UrlManager.CONNECTION_ERROR;
			}
		}
		// Listeners get success only when the file was written.
		if (result == UrlManager.CONNECTION_SUCCESS) {
			// The list is iterated directly, so callbacks must not add or remove listeners while
			// the loop runs.
			for (ConnectionListener listener : this.listeners) {
				// The first argument is always the fixed text "success", not the downloaded body.
				listener.requestSuccessfull("success", this);
			}
		} else {
			for (ConnectionListener listener : this.listeners) {
				listener.requestFailed("unexpected error", this);
			}
		}
	}
}
