/*
 * Performs blocking HTTP GET and POST requests with the Apache HttpClient and returns the response
 * body as text. The execute methods take the raw entity stream from the matching getInputStream
 * method, read it line by line and append the platform line separator after each line, so a
 * non-empty result always ends with one separator. Every method is static synchronized, so only
 * one request runs at a time across the class. The stream methods log network errors and return
 * null instead of throwing.
 */
package io.npay.network_resource;

import android.util.Log;

import io.npay.resources.NPayConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class NPayHttpHelper {

	public static synchronized String executeHttpGet(String url, String paramsUrl) throws Exception {
		BufferedReader in = null;
		try {
			// paramsUrl is inserted as given, with no encoding: url "a/b" and "x=1" give
			// "a/b?x=1".
			InputStream is = getInputStreamFromUrlGet(url + "?" + paramsUrl);
			in = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");

			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			
			// The finally block closes the reader again; on the success path this close runs
			// first.
			in.close();
			return sb.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(NPayConstants.HTTP_HELPER_TAG, "REQUEST ERROR: " + e.toString());
				}
			}
		}
	}

	public static synchronized String executeHttpPost(String urlParams, List<NameValuePair> postParameters) throws Exception {
		BufferedReader in = null;
		try {
			InputStream is = getInputStreamFromUrlPost(urlParams, postParameters);
			
			in = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");

			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			
			in.close();
			return sb.toString();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(NPayConstants.HTTP_HELPER_TAG, "ERROR: " + e.toString());
				}
			}
		}
	}

	public static synchronized InputStream getInputStreamFromUrlGet(String url) {
		InputStream is = null;

		// A new client is built for each call, so no connection or cookie state carries over
		// between requests.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);

		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e(NPayConstants.HTTP_HELPER_TAG, "GET REQUEST | ClientProtocolException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(NPayConstants.HTTP_HELPER_TAG, "GET REQUEST | IOException: " + e.getMessage());
		}

		return is;
	}

	public static synchronized InputStream getInputStreamFromUrlPost(String urlParams, List<NameValuePair> postParameters) {
		
		InputStream is = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlParams);
			// Fields are form-encoded as UTF-8 into the body: sdk_key=k and pin=12 become
			// sdk_key=k&pin=12.
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
			// Any failure, including encoding errors or a missing entity, ends here and leaves the
			// returned stream null.
			Log.e(NPayConstants.HTTP_HELPER_TAG, "POST REQUEST | Network exception: " + e.getMessage());
		}
		
		return is;
	}

}
