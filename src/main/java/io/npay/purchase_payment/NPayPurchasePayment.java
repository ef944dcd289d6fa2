/*
 * Starts an in-app purchase and walks it to a confirmation dialog. requestPurchase checks the
 * network, fetches app verification info on first use, then calls paymentAction or asks the
 * credentials object for extra credentials with a header set chosen by the stored in-app process.
 * paymentAction reads the stored msisdn; for process 1 it runs a customer lookup whose callback
 * collects the payment profiles, and otherwise it opens the confirmation dialog at once. The
 * dialog gets an NPayRequestPurchase already loaded with the catalog item, the catalog and the
 * profiles. State shared across the asynchronous callbacks lives in the "app_data" preferences and
 * in the sku and paymentMethods fields.
 */
package io.npay.purchase_payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.resources.NPayGetAppVerificationInfo;
import io.npay.resources.OnAppVerificationInfoReceivedListener;
import io.npay.tigo.NPayAsyncTigoCustomer;
import io.npay.tigo.OnNPayTigoAPIResponsesListener;
import io.npay.user_credentials.NPayProcessHandler;
import io.npay.user_credentials.NPayUserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayPurchasePayment extends NPayProcessHandler implements OnAppVerificationInfoReceivedListener, OnNPayTigoAPIResponsesListener {

	/**
	 * item_name, description and price are filled from the catalog item when the confirmation
	 * dialog is built; sku is set by requestPurchase and reused when verification info arrives.
	 */
	public String sdk_key,
	item_name,
	description,
	price,
	purchased,
	sku,
	id_rate,
	id_language;
	/**
	 * Profiles from the customer lookup reply; the direct path leaves this null, so the purchase
	 * request then gets null.
	 */
	private JSONArray paymentMethods;
	private Context context,
	act,
	applicationContext;
	private NPayDeviceInfo deviceInfo;
	NPayQueryHandler qh;
	NPayCustomView cv;
	private NPayUserCredentials userCredentials;
	public NPayDialogTexts dialogTexts;
	private OnPurchaseDataListener onPurchaseDataListener;
	/**
	 * Header set passed to getExtraCredentials; starts as HEADERS.
	 */
	private int headersProcess = NPayConstants.HEADERS;

	public NPayPurchasePayment(Context c, Context a, Context applicationContext, OnPurchaseDataListener opdl) { 
		context = c;
		act = a;
		this.applicationContext=applicationContext;
		deviceInfo  = new NPayDeviceInfo(applicationContext);
		qh = new NPayQueryHandler(context);
		cv = new NPayCustomView(act,qh);
		userCredentials = new NPayUserCredentials(applicationContext, c, a, this,cv);
		dialogTexts = new NPayDialogTexts();
		onPurchaseDataListener = opdl;
	}

	/**
	 * Maps the in-app process to a header set: 1 selects TIGO_HEADERS, while 0, -1 (the preference
	 * default) or any other value gives HEADERS.
	 */
	private void setheadersProcess(int inAppProcess) {
		switch (inAppProcess) {
		case 0:
			headersProcess = NPayConstants.HEADERS;
			break; 
		case 1:
			headersProcess= NPayConstants.TIGO_HEADERS;
			break;
		default:
			headersProcess= NPayConstants.HEADERS;
			break;
		}
	}


	/**
	 * profiles is the count shown in the purchase message; the direct path passes 1. If no catalog
	 * is stored, one is requested before the item for the current sku is looked up.
	 */
	private void showPurchaseConfirmationDialog(int profiles){ 
		sdk_key = deviceInfo.getSdkKey();
		NPayCatalogStorage catalog = new NPayCatalogStorage(act); 
		if(!catalog.isCatalogAvailable()) { 
			String imsi = deviceInfo.getIMSI();
			String country = NPayDeviceInfo.getDefaultCountryCode(applicationContext);
			String carrier = NPayDeviceInfo.getDefaultCarrierCode(applicationContext);
			catalog.requestCatalog(sdk_key, imsi, country, carrier);
		}
		NPayCatalogItem item = catalog.getItemBySku(sku);
		item_name = item.getName();
		description = item.getDescription();
		price = item.getformattedLocalPrice();
		String purchaseDetails = dialogTexts.getPurchaseMessage(item_name,description,price,profiles);
		String title =dialogTexts.getDialogText("title_purchase_details"); 
		// The request object carries the item, its catalog and the payment methods into the
		// purchase dialog.
		NPayRequestPurchase req = new NPayRequestPurchase(act,qh,cv,onPurchaseDataListener);
		req.setItemCatalog(item);
		req.setCatalog(catalog);
		req.setPaymentMethods(paymentMethods);
		cv.purchaseDialog(NPayConstants.ACCEPTANCE_BUTTON, NPayConstants.EMPTY_BUTTON,  NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON,purchaseDetails,title,req);

	}


	/**
	 * Shown when the customer lookup fails, its reply cannot be parsed, or it lists no profiles.
	 */
	private void showPurchaseErrorDialog(){
		String title = dialogTexts.getDialogText("title_purchase_failed");
		String msg = dialogTexts.getDialogText("msg_purchase_failed");
		Log.i(NPayConstants.START_PAYMENT_INFO_TAG,"FAILED");
		cv.alertDialog(NPayConstants.EMPTY_BUTTON,NPayConstants.EMPTY_BUTTON, NPayConstants.CANCEL_BUTTON, NPayConstants.EMPTY_BUTTON, msg, title, this);
	} 

	public void getSubscriptionStatus(){}

	//Verify if available credentials and do the payment action
	public void paymentAction(boolean verified){

		// Cleared at the start so profiles from an earlier purchase never reach a new request.
		paymentMethods = null;
		SharedPreferences prefs = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
		int obtained = prefs.getInt("app_info_obtained", 0);
		// Goes on only if the caller verified the credentials and verification info is stored
		// (app_info_obtained == 1); otherwise an info-request alert is shown.
		if(verified && obtained == 1){ 
			int inAppProcess = prefs.getInt("inapp_process", -1);
			// The msisdn from the single stored credential row and the device country are the
			// inputs to the customer lookup.
			Cursor c = qh.select("SELECT msisdn FROM user_credentials LIMIT 1");
			String msisdn = c.getString(0);
			c.close();
			String country = NPayDeviceInfo.getDefaultCountryCode(context); 
			// With process 1 the dialog appears later from onNPayTigoAPICustomerResponseReceived;
			// any other value shows it now with one profile.
			if(inAppProcess==1){
				new NPayAsyncTigoCustomer(act,this).execute(new String[]{msisdn,country});
			}else{
				showPurchaseConfirmationDialog(1);
			}
		}else{
			String message =dialogTexts.getDialogText("msg_info_request");
			String title = dialogTexts.getDialogText("title_info_request"); 
			String opt1 = dialogTexts.getDialogText("btn_accept"); 
			cv.alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON, message, title, opt1);

		}
		// The progress dialog is dismissed on every path, even while the customer lookup is still
		// running.
		cv.dismissProgressDialog();
	}


	//Do the request purchase process
	public void requestPurchase(String productSku){
		// Kept so onAppVerificationInfoReceived can retry with the same sku.
		sku = productSku;
		SharedPreferences prefs = context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
		// The network helper works from this static context, so it is set before the online check.
		NPayNetworkHelper.c = act;

		if(NPayNetworkHelper.getOnlineStatus()!=NPayConstants.TYPE_NOT_CONNECTED){
			int obtained = prefs.getInt("app_info_obtained", 0);
			// With no verification info stored, it is fetched in the background; its listener
			// calls this method again with the saved sku.
			if(obtained == 0){
				new NPayGetAppVerificationInfo(act,this).execute((String)null,null,null);
			}else{
				int inAppProcess = prefs.getInt("inapp_process", -1);
				// Nothing happens unless getSdkKey returns true. Valid credentials go straight to
				// paymentAction(true); otherwise extra credentials are requested with the headers
				// for the stored process.
				if(userCredentials.getSdkKey()){
					if(	userCredentials.hasValidCredentials()){

						paymentAction(true);
					}else{
						setheadersProcess(inAppProcess);
						userCredentials.getExtraCredentials(headersProcess);
					}
				}
			}
		}else{
			NPayNetworkHelper.showNoNetworkAlertDialog(null);
		}
	}


	@Override
	public void onAppVerificationInfoReceived(int process_key) {
		// requestPurchase sets the headers again from preferences before using them, so this value
		// only matters until then.
		setheadersProcess(process_key);
		requestPurchase(sku);
	}  

	@Override
	public void onNPayTigoAPITokenResponseReceived(String purpose, String response) {}


	@Override
	public void onNPayTigoAPICustomerResponseReceived(boolean ok, String customerResponse) {
		// Expects {"data":{"profiles":[...]}}. A false ok, a null or missing profiles field, an
		// empty array or a parse error all show the failure dialog. For example, two profiles
		// build the confirmation message with profiles = 2.
		if(ok){ 
			try {
				JSONObject jsonRootObject = new JSONObject(customerResponse); 
				JSONObject jsonData = jsonRootObject.getJSONObject("data");
				if(!jsonData.isNull("profiles")){
					paymentMethods = jsonData.getJSONArray("profiles");
					int profiles = paymentMethods.length();
					if(profiles>0){
						showPurchaseConfirmationDialog(profiles);
					}else{
						showPurchaseErrorDialog();
					}
				}else{ 
					showPurchaseErrorDialog();
				}
			} catch (JSONException e) { 
				e.printStackTrace(); 
				showPurchaseErrorDialog();
			}
		}else{
			showPurchaseErrorDialog();
		}
	}  

}
