package io.npay.catalog;

import android.content.Context;
import android.database.Cursor;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.user_credentials.NPayProcessHandler;

import java.util.ArrayList;

/**
 * Entry point for catalog and restore requests. It passes itself to the registration dialog, so
 * the dialog's outcome comes back through paymentAction.
 */
public class NPayCatalog extends NPayProcessHandler {
	
	private Context context;
	
	private NPayQueryHandler dbHandler;
	
	private OnCatalogReceivedListener onCatalogReceivedListener;
	
	private NPayCatalogStorage catalogStorage;
	
	NPayDeviceInfo deviceInfo;	
	
	/**
	 * Constructor method
	 * @param c the context
	 * @param onCatalogReceivedListener the listener that receives the catalog
	 */
	public NPayCatalog(Context c, OnCatalogReceivedListener onCatalogReceivedListener) {
		context = c;		
		dbHandler = new NPayQueryHandler(context);
		deviceInfo = new NPayDeviceInfo(context);
		catalogStorage = new NPayCatalogStorage(context);
		this.onCatalogReceivedListener = onCatalogReceivedListener;
	}
	
	/**
	 * This method executes a call to NPay API with the data of the registration saved locally on the parameters provided
	 * @return void the result of the request by the listener {@link OnCatalogReceivedListener}
	 */
	public void getCatalog(){		
		
		// The network helper reads this static context, so it is set before any connectivity
		// query.
		NPayNetworkHelper.c = context;
		
		//First, it is necessary to get the info about the connection status.
		String conStatus = NPayNetworkHelper.getConnectivityStatusString(context);
		
		//If the connection status it´s different of "Not connected to Internet", then the process continues.
		if(conStatus != "Not connected to Internet"){
			//Specify the type of API call required. In this case a request to get the items available on the catalog of the system
			String type = String.valueOf(NPayConstants.CATALOG_ITEMS);
			
			try{
				//The parameter String[] containing the required info to comnstruct the HTTP Get request to NPay servers and execute it.
				String[] params = {deviceInfo.getSdkKey(), deviceInfo.getIMSI(), NPayDeviceInfo.getDefaultCountryCode(context), NPayDeviceInfo.getDefaultCarrierCode(context), type};
				NPayCatalogTask task = new NPayCatalogTask(onCatalogReceivedListener, context);
				task.execute(params);
				
			}catch (Exception e){
				// Failures are only logged, and the listener then gets no callback.
				e.printStackTrace();
			}			
		}		
	}

	public NPayCatalogItem getItemInfo(String sku) {
		return catalogStorage.getItemBySku(sku);
	}
	
	/**
	 * This method executes a call to NPay API to restore the purchased non consumable items of the registered user
	 * @return void the result of the request by the listener {@link OnCatalogReceivedListener}
	 */
	public void getPurchasedNonConsumableItems(){
				
		//Get the default Country and Carrier codes
		String countryCode = NPayDeviceInfo.getDefaultCountryCode(context);
		String carrier = NPayDeviceInfo.getDefaultCarrierCode(context);
				
		// Passed on as the responseType given to the listener, so it can tell a restore from a
		// catalog response.
		String type = String.valueOf(NPayConstants.PURCHASED_ITEMS);
		
		try{
			// Only the first credentials row is used, and its columns are read by position in this
			// SELECT order.
			Cursor c = dbHandler.select("SELECT sdk_key, imsi, id_user_npay, uuid, registered  FROM user_credentials LIMIT 1");
			
			//Customize the alert dialog view.			
			NPayCustomView customView = new NPayCustomView(context, dbHandler);
			
			//Object containing all the texts used on the custom View.
			NPayDialogTexts dialog_body = new NPayDialogTexts();
			
			if (c != null && c.getCount() > 0) {
				String sdkKey = c.getString(0);
				String imsi = c.getString(1);
				String idCustomer = c.getString(2);
				String uuid = c.getString(3);
				String reg = c.getString(4);
				c.close();
				
				/*
				 * If there´s no user registered (registered flag is 0), then a dialog will be shown indicating that it´s necessary to register on order
				 * to get the available items to purhcase. 
				 */
				if(((idCustomer == null) || (idCustomer.length() == 0)) && reg.equals("0") && 
						((uuid==null) || (uuid.length() == 0))){
					
					// Shown only when the customer id and uuid are both empty and the flag is "0".
					// If any one is set, the restore request is sent instead.
					customView.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.GENERIC_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, dialog_body.getDialogText("msg_register"),
							dialog_body.getDialogText("title_register"), this);					
				}
				else{		
					
					//The parameter String[] containing the required info to comnstruct the HTTP Get request to NPay servers and execute it.
					String[] params = {sdkKey, imsi, idCustomer, countryCode, carrier, type};
					// Six values in the order NPayAsyncCatalogTask.doInBackground reads them.
					new NPayAsyncCatalogTask(onCatalogReceivedListener, context).execute(params);
				}
			}
			else{				
				c.close();
			
				/*
				 * If there´s no user registered, then a dialog will be shown indicating that it´s necessary to register on order
				 * to get the available items to purhcase. 
				 */
				customView.alertDialog(NPayConstants.EMPTY_BUTTON, NPayConstants.GENERIC_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, dialog_body.getDialogText("msg_register"),
						dialog_body.getDialogText("title_register"), this);
			}	
		}
		catch (Exception e){
			// Logged, and the listener then gets an empty list.
			e.printStackTrace();
			onCatalogReceivedListener.OnCatalogReceived(Integer.parseInt(type), new ArrayList<NPayCatalogItem>());
		}			
	
	}

	@Override
	public void paymentAction(boolean success) {
		// After a successful dialog action the restore is run again, reading the credentials
		// afresh.
		if(success){
			getPurchasedNonConsumableItems();
		}
		
	}

	@Override
	public void getSubscriptionStatus() {
		//Nothing to do.
		
	}

	/**
	 * Reads the local table only. It returns false for a sku that has no row.
	 */
	public boolean isPurchased(String itemSku) {
		
		return catalogStorage.getPurchasedStatus(itemSku);		
	}
	
}
