/*
 * Background task that builds a list of purchase field pairs with fixed literal values and returns
 * 0.
 */
package io.npay.purchase_payment;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class  NPayRequestData extends AsyncTask<String, Integer, Integer>{

	
	@Override 
	protected Integer doInBackground(String... params) {
		// The capacity of 12 matches the twelve pairs added below.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(12);
		pairs.add(new BasicNameValuePair("id_item", "1")); 
		pairs.add(new BasicNameValuePair("id_customer", "customer")); 
		pairs.add(new BasicNameValuePair("sdk_key", "esedeca"));
		pairs.add(new BasicNameValuePair("description", "descripcion"));
		pairs.add(new BasicNameValuePair("id_rate", "aidirrate"));
		pairs.add(new BasicNameValuePair("item_type", "itemtaip"));
		pairs.add(new BasicNameValuePair("language_code", "languashcoud")); 
		pairs.add(new BasicNameValuePair("sku", "esecau"));  
		pairs.add(new BasicNameValuePair("item_name", "itemnaim"));
		 
		pairs.add(new BasicNameValuePair("msisdn", "mesisden"));
		pairs.add(new BasicNameValuePair("mobile_account_token", "mobailacaunttouquen"));
		pairs.add(new BasicNameValuePair("uuid", "uuide"));
		
		// The result is 0 whatever parameters are passed.
		return 0;
	}

	protected void onPostExecute(String result) {
		
		
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}
	
}
