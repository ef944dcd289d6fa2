/*
 * Requests a PIN in the background and reports the issued PIN id to a listener on the UI thread.
 * The first parameter is the URL and each later one is a name=value string turned into a POST form
 * field. A non-cancelable spinner shown in onPreExecute stays up until onPostExecute dismisses it.
 * The listener receives one call: the pin_id when the meta code is 200, otherwise 0.
 */
package io.npay.pin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import io.npay.custom_view.NPayDialogTexts;
import io.npay.network_resource.NPayHttpHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NPayAsyncSendPinTask extends AsyncTask<String, String, String> {
	
	NPayDialogTexts dialogTexts;
	ProgressDialog pd;
	public Integer idPinSent;
	public int response_code;
    private OnPinInfoReceivedListener onPinSentListener;

    public NPayAsyncSendPinTask(OnPinInfoReceivedListener listener, Context context) {
    	this.onPinSentListener = listener;
    	dialogTexts = new NPayDialogTexts();
    	pd = new ProgressDialog(context);
    }
    
	@Override
	protected String doInBackground(String... params) {
		String response = "";
		
		final String url = params[0];
    	ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(params.length - 1);
    	String[] paramsOnly;
    	String value;
    	
    	for(int i = 1; i < params.length; i++){
    		
    		// Splitting at most once keeps any '=' inside the value: "pin=a=b" gives name pin and
    		// value "a=b", and "flag" with no '=' gives an empty value.
    		paramsOnly = params[i].split("=", 2);
    		value = (paramsOnly.length > 1) ? paramsOnly[1] : "" ;
    		postParams.add(new BasicNameValuePair(paramsOnly[0], value));
    	}
    	
    	try {
			response = NPayHttpHelper.executeHttpPost(url, postParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return response;
	}
		

	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();

		if( result.equals("") ){
			onPinSentListener.onSendPinResponseReceive(0);
			return;
		}

		try{
			
			JSONObject reader = new JSONObject(result);
			
			JSONObject metaData = reader.getJSONObject("meta");
			this.response_code = metaData.getInt("code");
			
			if(this.response_code == 200){
				JSONObject userObj = reader.getJSONObject("data");
				this.idPinSent = userObj.getInt("pin_id");
				
				onPinSentListener.onSendPinResponseReceive(this.idPinSent);
			}else{
				this.idPinSent = 0;
				onPinSentListener.onSendPinResponseReceive(this.idPinSent);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			onPinSentListener.onSendPinResponseReceive(0);
		}
			
	}

	@Override
	protected void onPreExecute() {
		progressDialog(dialogTexts.getDialogText("msg_loading"));
	}

	public void progressDialog(String msg) {
		pd.setMessage(msg);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.show();
	}

	
}
