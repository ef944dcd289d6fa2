package io.npay.custom_view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import io.npay.catalog.NPayCatalog;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.countries.NPayCarrier;
import io.npay.countries.NPayCountriesList;
import io.npay.countries.NPayCountry;
import io.npay.countries.OnCountriesReceivedListener;
import io.npay.network_resource.NPayNetworkHelper;
import io.npay.pin.NPayPin;
import io.npay.pin.OnPinInfoReceivedListener;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.NPaySubscription;
import io.npay.user_credentials.NPayProcessHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs the sign-in flow as a chain of callbacks. The country list arrives, then the phone/carrier
 * form is shown, then sendPin. The PIN id arrives, then the PIN form is shown, then validatePin.
 * After a successful validation, either the subscription status or the catalog is requested,
 * depending on modelType.
 */
public class NPayDialogUserData implements OnCountriesReceivedListener, OnPinInfoReceivedListener, OnCatalogReceivedListener {
	
	String phoneNumber;
	Spinner countrySpinner;
	Spinner carrierSpinner;
	String carrierID;
	Context contexto;
	/**
	 * Static, so it is shared by every instance and always points at the field of the most
	 * recently built PIN form. The SMS receiver writes into it.
	 */
	private static EditText  edPinNumber;
	private String obtainedCountry;
	private NPayPinSMSReceiver pinSMSReceiver;
	ArrayList<NPayCountry> countries;
	int iconID;
	NPayPin np;
	NPayDialogTexts dialogTexts;
	NPaySubscription nps;
	NPayProcessHandler ph;
	
	boolean pinValido;
	
	/** The id of the last PIN sent, so a wrong PIN can be typed again. */
	int sentPinID;
	
	int modelType;
	
	//Construct para definir la dialog form con la accion a continuar como Subscripción
	public NPayDialogUserData(Context cont, Context contextNP, int resIcon, int mType, NPaySubscription nps){
		// This assignment must come before getConnectivityStatus, which takes no context argument.
		// When the device is offline, nothing is requested, no form appears, and every field keeps
		// its default.
		NPayNetworkHelper.c = cont;
		
		if (NPayNetworkHelper
				.getConnectivityStatus() != NPayConstants.TYPE_NOT_CONNECTED) {
		
			modelType = mType;
			iconID = resIcon;
			contexto = cont;
			new NPayCountriesList(contextNP, this).getCountriesList();
			np = new NPayPin (contextNP, this);
			dialogTexts = new NPayDialogTexts();
			this.nps = nps;
		}
	}
	
	//Construct para definir la dialog form con la accion a continuar como Compra
	public NPayDialogUserData(Context cont, Context contextNP, int resIcon, int mType, NPayProcessHandler ph){
		NPayNetworkHelper.c = cont;
		
		if (NPayNetworkHelper
				.getConnectivityStatus() != NPayConstants.TYPE_NOT_CONNECTED) {
		
			modelType = mType;
			iconID = resIcon;
			contexto = cont;
			new NPayCountriesList(contextNP, this).getCountriesList();
			np = new NPayPin (contextNP, this);
			dialogTexts = new NPayDialogTexts();
			// Each constructor sets only one of nps and ph. mType must therefore match the
			// constructor used: SUBSCRIPTION_MODEL calls nps, and ON_DEMAND_MODEL ends in ph.
			this.ph = ph;
		}
	}
	
	@Override
	public void OnCatalogReceived(int status, List<NPayCatalogItem> catalog) {
		// Ignores both the status and the catalog contents, and always reports true.
		ph.paymentAction(true);
	}
	
	//Obtiene la clave ISO de pais
	private String getCountryCode() {
		TelephonyManager manager = (TelephonyManager)contexto.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = manager.getSimCountryIso();
		
		// A null or empty result, as without a SIM, falls back to the locale's country. The value is
		// lowercased so it can be compared with lowercased country codes.
		if (countryCodeValue==null || countryCodeValue.length()==0){
			countryCodeValue = Locale.getDefault().getCountry();
		}
	    
		return countryCodeValue.toLowerCase();
	}
	
	public static class NPayPinSMSReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context contexto, Intent intent) {
			// Each message body is reduced to its digits and written into the PIN field. Any
			// exception, including a missing "pdus" extra or no PIN form built yet, is caught and
			// only printed.
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
				Bundle bundle = intent.getExtras();        
				SmsMessage[] msgs = null;                
				
				if (bundle != null){
					//---retrieve the SMS message received---
					try{        
						Object[] pdus = (Object[]) bundle.get("pdus");
						msgs = new SmsMessage[pdus.length];            
						for (int i=0; i<msgs.length; i++){
							msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
							msgs[i].getOriginatingAddress(); 
							String PinNumber =  msgs[i].getMessageBody();
							// Every digit in the body is kept. For example, "Code 4821, valid 5
							// min" becomes "48215".
							PinNumber =PinNumber.replaceAll("[^0-9]", "");
							
							//Actualiza el texto en el Editor
							intent.putExtra("PINCODE", PinNumber);
							// Runs once per PDU, so when a message arrives in several parts, the
							// digits of the last part win.
							updateText(intent);
						} 
						
					}
					catch(Exception e){                            
						e.printStackTrace();
					}                         
				}
			}
		}
	}

	private static void updateText(Intent i){
	    
	    String PinNumber = i.getStringExtra("PINCODE");
	    edPinNumber.setText(PinNumber);
	}
	
	
	@Override
	public void onSendPinResponseReceive(Integer pinID) {
		sentPinID = pinID;
		showPinForm(pinID);
	}
	
	
	@Override
	public void onValidatePinResponseReceive(boolean validation) {
		pinValido = validation;
		if (validation) {
			Toast toast = Toast.makeText(contexto, dialogTexts.getDialogText("pin_dialog_validate_pin_ok"), Toast.LENGTH_SHORT);
			toast.show();
			
			// Any model type other than these two stops after the toast.
			if (modelType==NPayConstants.SUBSCRIPTION_MODEL)
				nps.getSubscriptionStatus();
			else if (modelType==NPayConstants.ON_DEMAND_MODEL) {
				NPayCatalog catalog = new NPayCatalog(contexto, this);
				catalog.getCatalog();
			}
		}
		else {
			Toast toast = Toast.makeText(contexto, dialogTexts.getDialogText("pin_dialog_validate_pin_error"), Toast.LENGTH_SHORT);
			toast.show();
			// The PIN form closed when the PIN was sent, so it opens again for another try.
			showPinForm(sentPinID);
		}
	}
		
	
	@Override
	public void onCountriesDataReceive(ArrayList<NPayCountry> c) {
		// A failed request gives null, shown as a form with no countries.
		countries = c != null ? c : new ArrayList<NPayCountry>();
		
		showUserForm();
	}
	
	
	public void showPinForm(final int pinID) {
		
		pinSMSReceiver = new NPayPinSMSReceiver();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(contexto);

		// create dynamic Linear Layout to fill the content box
		LinearLayout ll = new LinearLayout(contexto);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ll.setPadding(5, 5, 5, 5);

		// Replaces the static field, so PIN forms shown earlier no longer receive SMS digits.
		edPinNumber = new EditText(contexto);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.setMargins(10, 10, 10, 10);

		edPinNumber.setLayoutParams(params2);
		edPinNumber.setInputType(InputType.TYPE_CLASS_PHONE);

		edPinNumber.setHint("Pin");
		
		ll.addView(edPinNumber);

		builder.setView(ll)
				.setPositiveButton(
						dialogTexts.getDialogText("btn_accept"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						})
				.setNegativeButton(
						dialogTexts.getDialogText("btn_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.setTitle(dialogTexts.getDialogText("pin_dialog_insert_pin"));
		
		//no se puede salir de la vista hasta completar el proceso
		builder.setCancelable(false);

		if (iconID != 0)
			builder.setIcon(iconID);

		final AlertDialog dialogPin = builder.create();
		dialogPin.show();
		
		// The button exists only after show(). Replacing its click listener keeps the dialog open
		// when the input is rejected, whereas the builder's listener would always dismiss it. The
		// empty listener above is still needed so that the button is created.
		Button b = dialogPin.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				String PinNumber = edPinNumber.getText().toString();
				
				// The whole text must be digits, so empty input is rejected.
				if (PinNumber.matches("[0-9]+")) {
					//destruye el form
					dialogPin.dismiss();
					
					//Envía el Pin para su validación
					np.validatePin(pinID, PinNumber, phoneNumber, carrierID);
				}
				else { //mensaje que indica que el PIN no tiene formato de número 
					Toast toast = Toast.makeText(contexto, dialogTexts.getDialogText("pin_dialog_insert_pin_error"), Toast.LENGTH_SHORT);
		    		toast.show();
				}
			        
		    }
		});
		
	}
	
	//Escoge el pais inicial basado en la metadata del dispositivo
	public void showUserForm() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(contexto);

		// create dynamic Linear Layout to fill the content box
		LinearLayout ll = new LinearLayout(contexto);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ll.setPadding(5, 5, 5, 5);

		final EditText ed = new EditText(contexto);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.setMargins(10, 10, 10, 10);		

		ed.setLayoutParams(params2);
		ed.setInputType(InputType.TYPE_CLASS_PHONE);
		ed.setHint(dialogTexts.getDialogText("pin_dialog_msisdn"));
		
		ll.addView(ed);
		
		countrySpinner = new Spinner(contexto);
		countrySpinner.setLayoutParams(params2);
		
		String countryCode=null;
		List<String> list = new ArrayList<String>();
		obtainedCountry = null;
		String mexicoCountry = null;
		
		countryCode = getCountryCode();
		
		// list is filled in the same order as countries, so a spinner position is also an index
		// into countries. The checks below and the carrier listener rely on this.
		for (NPayCountry country : countries) {
			list.add(country.getCountryName());
			
			if (country.getCountryCode().toLowerCase().equals("mx")) {
				mexicoCountry = country.getCountryName();
			}
			
			if (country.getCountryCode().toLowerCase().equals(countryCode)) {
				obtainedCountry = country.getCountryName();
			}
        }
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				contexto, android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(dataAdapter);
		countrySpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
		
		ll.addView(countrySpinner);
		
		// Preselects the country of the SIM or locale, otherwise Mexico, otherwise leaves the
		// first entry. getPosition matches by name, so the first of two countries with the same
		// name wins.
		if (obtainedCountry!=null) {
			int spinnerPosition = dataAdapter.getPosition(obtainedCountry);
			countrySpinner.setSelection(spinnerPosition);
		}
		else if (mexicoCountry!=null) {
			int spinnerPosition = dataAdapter.getPosition(mexicoCountry);
			countrySpinner.setSelection(spinnerPosition);
		}
		
		// Left empty here; CustomOnItemSelectedListener fills it whenever a country is selected.
		carrierSpinner = new Spinner(contexto);
		carrierSpinner.setLayoutParams(params2);
		
		ll.addView(carrierSpinner);
		
		builder.setView(ll)
				.setPositiveButton(
						dialogTexts.getDialogText("btn_accept"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
							}
						})
				.setNegativeButton(
						dialogTexts.getDialogText("btn_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.setTitle(dialogTexts.getDialogText("pin_dialog_title"));
		
		//no se puede salir de la vista hasta completar el proceso
		builder.setCancelable(false);

		if (iconID != 0)
			builder.setIcon(iconID);

		final AlertDialog dialog = builder.create();
		dialog.show();
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				// Length limits are inclusive. With min 10 and max 10, "5512345678" passes, while
				// "+525512345678" fails on the "+".
				phoneNumber = ed.getText().toString();
				
				// With an empty country list, or a country with no carriers, no carrier is selected
				// and the number can't be sent.
				if (carrierSpinner.getSelectedItemPosition() < 0) {
					Toast.makeText(contexto, dialogTexts.getDialogText("pin_dialog_wrong_number_format"), Toast.LENGTH_SHORT).show();
					return;
				}
				int minLength = countries.get(countrySpinner.getSelectedItemPosition()).getMinLength();
				int maxLength = countries.get(countrySpinner.getSelectedItemPosition()).getMaxLength();
				
				//valida el formato y la longitud del número según el país seleccionado
				if ((phoneNumber.matches("[0-9]+")
						&& phoneNumber.length() >= minLength
						&& phoneNumber.length() <= maxLength)) {
					
					ArrayList<NPayCarrier> carriers = countries.get(countrySpinner.getSelectedItemPosition()).getCarriers();
					
					// The carrier position indexes carriers for the same reason.
					carrierID = carriers.get(carrierSpinner.getSelectedItemPosition()).getIdentifier();
					
					//Destruir el form
					dialog.dismiss();
					
					np.sendPin(phoneNumber, carrierID);
					
				}
				else { //mensaje que indica que el número no tiene el formato correcto
					Toast toast = Toast.makeText(contexto, dialogTexts.getDialogText("pin_dialog_wrong_number_format"), Toast.LENGTH_SHORT);
		    		toast.show();
				}
			        
		    }
		});
		
	}
	
	
	/**
	 * Rebuilds the carrier spinner from the selected country each time, so it resets to that
	 * country's first carrier.
	 */
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
			//se reemplaza el valor del carrierSpinner según el país se detecta
			ArrayList<NPayCarrier> carriers = countries.get(pos).getCarriers();
			List<String> list = new ArrayList<String>();
			for (NPayCarrier c : carriers) {
				list.add(c.getName());
            }
	        
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					contexto, android.R.layout.simple_spinner_item, list);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			carrierSpinner.setAdapter(dataAdapter);
		}
	 
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
	 
		}
	 
	}//CustomOnItemSelectedListener
	
}
