/*
 * Fetches a remote script over HTTP or HTTPS and stores its text in PublicData.ssoInjectScript.
 * getSsoInjectScript starts an AsyncTask whose background work either opens a stream through
 * getInputStreamByUrl and reads it line by line, or, when GlobalApp.isOemGM() is true, fetches the
 * page text through SPHttpClient.getPage. Before each connection, getInputStreamByUrl installs the
 * SslSDK socket factory as the process-wide HTTPS default. Failures are logged and show up as a
 * null stream or an empty result rather than as exceptions.
 */
package com.welvobex.secmobi.model;

import android.content.Context;
import android.os.AsyncTask;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.mobile.emm.ssl.sdk.SslSDK;
import com.garvira.PLog;
import com.garvira.comm.net.SPHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsRequestUtils {

	private static final String LOG = "HttpsRequestUtils";
	
	/**
	 * Replaces the default socket factory for every later HttpsURLConnection in the process, not
	 * only this class's. Any exception, including a missing context, is logged and swallowed,
	 * which leaves the previous default in place.
	 */
	public static void trustAllHosts()
	{
		try
		{
			Context appContext = GlobalApp.getContext();
			if (appContext == null)
			{
				throw new IllegalStateException("context is null");
			}
			
			HttpsURLConnection.setDefaultSSLSocketFactory(SslSDK.getSSLSocketFactory(appContext));
		}
		catch (Exception e)
		{
			PLog.e("trustAllHosts failed: " + e, e);
		}
	}
	
	/**
	 * Returns the open response stream, or null when the URL is malformed or the connection fails.
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream getInputStreamByUrl(String urlAddr)
	{
		URL url = null;
		HttpURLConnection uc = null;
		InputStream inputStream = null;

		try
		{
			url = new URL(urlAddr);
			
			trustAllHosts();
			if (url.getProtocol().toLowerCase().equals("https")) {
				uc = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) uc).setHostnameVerifier(SPHttpClient
						.getDefaultHostnameVerifier());
			} else {
				uc = (HttpURLConnection) url.openConnection();
			}
			// getInputStream sends the request. An HTTP error status throws here, so the method
			// returns null.
			inputStream = uc.getInputStream();
		} catch (Exception e)
		{
			PLog.e("getInputStreamByUrl failed: " + e + ", url=" + url, e);
		}

		return inputStream;
	}
	
    public static void getSsoInjectScript(String filePath) {
    	// Only emptiness is checked. The fetch runs asynchronously, so PublicData.ssoInjectScript
    	// is not yet updated when this method returns.
    	if (filePath.isEmpty()) {
    		PLog.e("input url is empty");
    		return ;
    	}
    	new HttpsRequestAsTask().execute(filePath);
    }
    
    private static class HttpsRequestAsTask extends AsyncTask<String, Integer, String> {
        String url = "";

        @Override
        protected String doInBackground(String... params) {
        	url = params[0];
        	PLog.d("start to get inputStream => " + url);
        	
        	String jsFile;
        	if ( !GlobalApp.isOemGM() ) {
        		InputStream inputStream = getInputStreamByUrl(url);
            	if (inputStream == null) {
            		PLog.e("connect Failed:" + url);
            		// Returning early skips the assignment below, so a failed connection leaves
            		// the previously stored script unchanged.
            		return "";
            	}
            	jsFile = getSsoJSFile(inputStream);
            	if (inputStream != null) {
            		try {
            			inputStream.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
            	}
        	} else {
        		PLog.d("get sso js file in gm type");
        		jsFile = SPHttpClient.getPage(url);
        	}
        
        	// The result is published from the background thread. onPostExecute is empty, so
        	// nothing else is delivered on the UI thread.
        	PublicData.ssoInjectScript = jsFile;
        	return jsFile;
        }
    
        private String getSsoJSFile(InputStream is) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // readLine strips line terminators, so every line is re-ended with '\n'. CRLF
                    // input therefore becomes LF, and the text is decoded with the platform
                    // default charset.
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
        }
        
    }
}
