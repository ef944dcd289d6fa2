/*
 * Builds the SDK's dialogs. They are HTML-message alerts whose buttons start a purchase or login
 * flow, a purchase confirmation with an optional payment-method spinner, a WebView login dialog
 * with a JavaScript bridge, and one shared spinner progress dialog. Button and loading texts come
 * from NPayDialogTexts keys. purchaseDialog stores the purchase and its method list in fields that
 * the accept button and the spinner listener read later. webview stores dialog_view, which
 * CancelDialog relies on.
 */
package io.npay.custom_view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.npay.catalog.NPayCatalog;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.purchase_payment.NPayRequestPurchase;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;
import io.npay.user_credentials.NPayParseCredentialsJson;
import io.npay.user_credentials.NPayWebViewClient;
import io.npay.user_credentials.OnJSCredentialsInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPayCustomView {


	/**
	 * Written by purchaseDialog; the accept button and CustomOnItemSelectedListener read this
	 * field, so they act on the most recent purchaseDialog call.
	 */
	public NPayRequestPurchase requestPurchase;
	/**
	 * Assigned only in webview; CancelDialog needs webview to have run first.
	 */
	public Dialog dialog_view;
	public NPayParseCredentialsJson pcjson;
	NPayQueryHandler queryHandler;
	public Context context;
	/**
	 * A single instance from the constructor, reused by progressDialog and dismissProgressDialog.
	 */
	ProgressDialog progress_dialog;
	NPayDialogTexts dialogTexts;
	private boolean methodSelector = false; // holds whether to show payment 
											// methods or not.
	ArrayList<JSONObject> methodsArray;
	Spinner spinner;
	NPayRequestPurchase purchase;
	NPayCatalog catalog;


	public NPayCustomView(Context context, NPayQueryHandler queryHandler) {
		this.context = context;
		this.queryHandler = queryHandler;
		this.progress_dialog = new ProgressDialog(context);
		dialogTexts = new NPayDialogTexts();
	}

	public void CancelDialog() {
		dialog_view.cancel();
	}

	/**
	 * Each button is added only when its flag equals the matching NPayConstants value; any other
	 * value leaves it out. Cancel and exit share the negative slot, so when both flags match, the
	 * later exit button replaces cancel.
	 */
	public void alertDialog(int acceptance_button, int generic_button,int cancel_button, int exit_button, String message,
	String dialog_title, final Object processHandler) 
	{
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(Html.fromHtml(message))
		.setTitle(dialog_title)
		.setCancelable(false);
		
		if (acceptance_button == NPayConstants.ACCEPTANCE_BUTTON) 
		{
			builder.setPositiveButton(dialogTexts.getDialogText("btn_accept"),
		    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
				   // Only a purchase handler sends data; for any other handler this button just
				   // closes the dialog.
				   if(processHandler instanceof NPayRequestPurchase)
				   {
				   	((NPayRequestPurchase)processHandler).SendData();
				   }
				  
				}
			 });
		}
		
		if (generic_button == NPayConstants.GENERIC_BUTTON) 
		{
			builder.setNeutralButton(dialogTexts.getDialogText("btn_login"),
					new DialogInterface.OnClickListener() {
     	           public void onClick(DialogInterface dialog, int id) {

					
						NPayParseCredentialsJson parseCredentialsJson=null;
						
						 // Picks the constructor overload that matches the handler's runtime type;
						 // the resulting parser then starts the login request.
						 if(processHandler instanceof NPayRequestPurchase)
						 {
						 parseCredentialsJson=new NPayParseCredentialsJson(context,queryHandler,(NPayRequestPurchase)processHandler,NPayCustomView.this);
						 }
						 else if (processHandler instanceof NPayCatalog)
						 {
						 parseCredentialsJson=new NPayParseCredentialsJson(context,queryHandler,(NPayCatalog)processHandler,NPayCustomView.this); 	 
						 }
					
						 
						parseCredentialsJson.setRequestJSon(NPayConstants.LOG_IN);

					}
				});
			
		}
		
		
		if (cancel_button == NPayConstants.CANCEL_BUTTON) 
		{

			builder.setNegativeButton(dialogTexts.getDialogText("btn_cancel"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		if (exit_button == NPayConstants.EXIT_BUTTON) 
		{
			builder.setNegativeButton(dialogTexts.getDialogText("btn_exit"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog alert_dialog = builder.create();
		alert_dialog.show();
	}
   
	/**
	 * Adds one button with the caller's text only when the flag matches. With any other flag the
	 * dialog has no button, and because it is non-cancelable, back does not close it.
	 */
	public void alertDialogGeneric(int acceptance_button, String message,String dialog_title,String acceptance_text) 
	{
		AlertDialog.Builder builderGeneric = new AlertDialog.Builder(context);
		builderGeneric.setMessage(Html.fromHtml(message)).setTitle(dialog_title).setCancelable(false);
		if (acceptance_button == NPayConstants.ACCEPTANCE_BUTTON)
		{
		builderGeneric.setPositiveButton(acceptance_text,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
		       {
		           dialog.cancel();
		       }
		    });
		}

		AlertDialog alertDialogGeneric = builderGeneric.create();
		alertDialogGeneric.show();
	}

	/**
	 * The listener hears the given status only when the button is pressed, and the dialog then
	 * closes; being non-cancelable, it offers no other way out.
	 */
	public void alertSubscriptionListenerDialog(String message,String dialog_title,String positive_text,
	final OnSubscriptionStatusReceivedListener onsubscription,final boolean subscription_status ) 
	{
      AlertDialog.Builder builder = new AlertDialog.Builder(context);

		
		builder.setMessage(Html.fromHtml(message))
		.setTitle(dialog_title)
		.setCancelable(false);

		builder.setPositiveButton(positive_text,
			    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
					   onsubscription.onSubscriptionStatusReceive(subscription_status);	
					   dialog.cancel();
					}
				 });
		AlertDialog alert_dialog = builder.create();
		alert_dialog.show();
	}
	
	
	public void dialog() {

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		Dialog npay_dialog_view = new Dialog(this.context);
		npay_dialog_view.setContentView(layout);
		npay_dialog_view.setCancelable(true);
		npay_dialog_view.setCanceledOnTouchOutside(false);

	}
    
	public void dismissProgressDialog() 
	{
		this.progress_dialog.dismiss();
	}

	/**
	 * Reuses the same dialog, so a second call while it is showing only changes its message.
	 */
	public void progressDialog(String message) 
	{
		this.progress_dialog.setMessage(message);
		this.progress_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progress_dialog.setCancelable(false);
		this.progress_dialog.show();
	}
 
	/**
	 * Sets the purchase's payment profile from its methods. If there are none or the array is
	 * null, the profile is null and no spinner is shown. If there is one, its code is used. If
	 * there are two or more, a spinner lists them. For
	 * [{name:"Card",code:"cc"},{name:"Wallet",code:"wl"}], the spinner shows Card and Wallet, and
	 * the profile is "cc" until Wallet is picked, which makes it "wl".
	 */
	public void purchaseDialog(int acceptance_button, int generic_button, int cancel_button, int exit_button, String message, String dialog_title, NPayRequestPurchase requestPurchase) 
	{
		this.requestPurchase = requestPurchase;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		layout.setLayoutParams(new ViewGroup.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.MATCH_PARENT));

		layout.setPadding(5, 5, 5, 5);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(10, 10, 10, 10);

		TextView msg = new TextView(context);
		msg.setPadding(10, 10, 10, 10);
		layout.addView(msg);
		msg.setText(Html.fromHtml(message));

		JSONArray payment_methods = requestPurchase.getPaymentMethods();
		int array_length = 0;
		if (payment_methods != null) 
		{
			array_length = payment_methods.length();
		}

		if (payment_methods != null && (array_length > 0)) 
		
		{
			try 
			{

				if (array_length != 1) 
				{
					methodSelector = true;
					spinner = new Spinner(context);
					spinner.setLayoutParams(params);

					List<String> list = new ArrayList<String>();
					methodsArray = new ArrayList<JSONObject>();

					for (int k = 0; k < array_length; k++) 
					{
						JSONObject method = payment_methods.getJSONObject(k);
						methodsArray.add(method);
						String method_name = method.getString("name");
						list.add(method_name);
						if (k == 0) 
						{
							// Set up front so the profile matches the spinner's initial position 0
							// before any selection callback.
							requestPurchase.setPaymentProfile(payment_methods.getJSONObject(k).getString("code"));
						}
					}

					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spinner.setAdapter(dataAdapter);
					spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
					layout.addView(spinner);

				} else 
				{
					requestPurchase.setPaymentProfile(payment_methods.getJSONObject(0).getString("code"));
				}

			} catch (JSONException e1)
			{
				e1.printStackTrace();
				// A malformed entry sets the profile to null, and the spinner never reaches the
				// layout because addView comes after the loop.
				requestPurchase.setPaymentProfile(null);
			}
		} else 
		{
			requestPurchase.setPaymentProfile(null);
		}

		builder.setView(layout)
		.setPositiveButton(dialogTexts.getDialogText("btn_accept"),
			 new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which)
				   {
					
						// This reads the field rather than the parameter, so a later
						// purchaseDialog call would change which purchase is sent.
						NPayCustomView.this.requestPurchase.SendData();
				}
			}).setNegativeButton(dialogTexts.getDialogText("btn_cancel"),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

		        builder.setTitle(dialog_title);
		        builder.setCancelable(false);
		        AlertDialog alert_dialog = builder.create();
		        alert_dialog.show();
	}

	/**
	 * Builds a title-less dialog holding a WebView with the given id. The dialog replaces
	 * dialog_view and pcjson.
	 */
	public void webview(String url, int wv_id, NPayParseCredentialsJson pcjson) {

		this.pcjson = pcjson;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		dialog_view = new Dialog(this.context);
		dialog_view.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog_view.setContentView(layout);

		WebView webView = new WebView(context);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		webView.setId(wv_id);
		layout.addView(webView);

		// NPayNetworkHelper takes its context from this static field, so it must be set before
		// getConnectivityStatus.
		NPayNetworkHelper.c = this.context;

		final int act_status = NPayNetworkHelper.getConnectivityStatus();
		
	     // If the status is zero or less, no URL is loaded and no progress dialog appears, but
	     // dialog_view has already been replaced.
	     if(act_status > 0)
	     {
	     	webView.getSettings().setJavaScriptEnabled(true);

	     	// Page scripts reach OnJSCredentialsInterface under the name "npayJson", so JavaScript
	     	// must be enabled first.
	     	webView.addJavascriptInterface(new OnJSCredentialsInterface(context, pcjson),"npayJson");

	     	webView.loadUrl(url);
		
	     	webView.setWebViewClient(new NPayWebViewClient(this));

	     	webView.getSettings().setBuiltInZoomControls(true);
	     	
	     	dialog_view.setCancelable(true);
	     	dialog_view.setCanceledOnTouchOutside(false);
	     
	        progressDialog(dialogTexts.getDialogText("msg_loading"));
	     }
	}

	/**
	 * Maps a spinner position to the entry at the same index in methodsArray. This works because
	 * purchaseDialog fills the adapter list and methodsArray in the same loop order.
	 */
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)
		{
			JSONObject method = methodsArray.get(pos);
			try 
			{
				requestPurchase.setPaymentProfile(method.getString("code"));
			} catch (JSONException e) 
			{
				e.printStackTrace();
				// A missing code leaves the profile as "", unlike the null that purchaseDialog
				// sets on error.
				requestPurchase.setPaymentProfile("");
			}
		}

		/**
		 * Leaves the last chosen profile in place.
		 */
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
}
