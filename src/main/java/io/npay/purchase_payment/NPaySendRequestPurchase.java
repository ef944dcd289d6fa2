/*
 * Posts form pairs to a URL off the main thread and hands the reply to a delegate. The first
 * argument is the URL, and each later one is a "name=value" string turned into a pair. The reply,
 * or an empty string when the post throws, goes to delegate.processResult.
 */
package io.npay.purchase_payment;

import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NPaySendRequestPurchase  extends AsyncTask<String, Integer, String>{ 
	public NPayAsyncResponse delegate=null;


	@Override 
	protected String doInBackground(String... params) {
		String result = "";
		final String url = params[0]; 
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(params.length-1);
		for(int i=1; i<params.length; i++){ 
			// All the text after the first '=' becomes the value. For example,
			// "description=a=b" gives "a=b", and "uuid=" gives "".
			String [] data = params[i].split("=", 2);
			String value = data.length>1?data[1]:"";
			pairs.add(new BasicNameValuePair(data[0], value)); 
		} 
		try {
			result = NPayHttpHelper.executeHttpPost(url, pairs); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// When no delegate is set, the reply is dropped.
		if (delegate!=null) delegate.processResult(result); 
	} 

	@Override
	protected void onProgressUpdate(Integer... values) {

	} 

}
