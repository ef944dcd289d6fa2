/*
 * Refreshes the product catalog off the UI thread. A non-cancelable spinner shows first.
 * doInBackground passes four strings from params (SDK key, IMSI, country code, carrier id) to
 * NPayCatalogStorage.requestCatalog. It keeps params[4] as the response type. On the UI thread,
 * onPostExecute dismisses the spinner and reads items from the storage's database. It hands them
 * to the listener with that type.
 */
package io.npay.catalog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import io.npay.custom_view.NPayDialogTexts;

import java.util.ArrayList;
import java.util.List;

public class NPayCatalogTask extends AsyncTask<String, Long, Boolean> {
	
	
	 private OnCatalogReceivedListener listener = null;
	 private Context context=null;
	 private NPayCatalogStorage catalogStorage=null;
	 private ProgressDialog pd=null;
	 private int responseType;
	
	 public NPayCatalogTask(OnCatalogReceivedListener listener,Context context)
	 {
		 this.listener=listener;
		 this.context=context;
		 
	catalogStorage=new NPayCatalogStorage(this.context);
	pd = new ProgressDialog(context);
	 }
	 
	@Override
	protected Boolean doInBackground(String... params) {
		String sdk_key=params[0];
		String imsi=params[1];
		String countryCode=params[2];
		String idCarrier=params[3];
		// parseInt throws NumberFormatException if params[4] is not an integer string such as "2".
		// The value is kept in a field so onPostExecute can pass it back.
		this.responseType=Integer.parseInt(params[4]);
		
		return catalogStorage.requestCatalog(sdk_key, imsi,
				countryCode, idCarrier);
		
		 
	}
    
	@Override
	protected void onPostExecute(Boolean success)
	{
        this.pd.dismiss();
        List<NPayCatalogItem> cat_items=new ArrayList<NPayCatalogItem>();
	
		if(success)
		{
			
			Log.d("NPAY_CATALOG","Data recently updated");
		
		}
		else
		{
			Log.d("NPAY_CATALOG","Data not updated");

		}
		
		 // Items are read from the local database whether or not the request succeeded, so on
		 // failure the listener still gets what was stored before.
		 cat_items=catalogStorage.getItemsFromDB(false);
		listener.OnCatalogReceived(this.responseType,cat_items);
		
		

	
	}
	@Override
	protected void onPreExecute()
	{
		NPayDialogTexts dpt=new NPayDialogTexts();
        pd.setMessage(dpt.getDialogText("msg_loading"));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		pd.setCancelable(false);

        pd.show();
        
	}

}
