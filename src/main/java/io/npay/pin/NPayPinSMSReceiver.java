/*
 * Handles incoming SMS broadcasts by taking the digits of each message body as a PIN, saving it
 * under key "pin" in the NPayPreferences shared preferences and showing it in a toast. When a
 * broadcast carries several message parts, each part is handled in turn, so the stored value ends
 * up as the last part's digits.
 */
package io.npay.pin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.EditText;
import android.widget.Toast;

public class NPayPinSMSReceiver extends BroadcastReceiver {

	private boolean pinIsOk = false;
	public EditText pinText;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

			Bundle bundle = intent.getExtras();

			if (bundle == null){
				return;
			}

			try {
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				SmsMessage[] msgs = new SmsMessage[pdusObj.length];

				for (int i=0; i<msgs.length; i++){

					msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
					msgs[i].getOriginatingAddress();

					String body = msgs[i].getMessageBody();
					// Keep only the digits of the message as the PIN
					final String pin = body.replaceAll("[^0-9]", "");

					// "Your code is 4821." gives 4821; a body with no digits gives an empty PIN,
					// which is still saved.
					intent.putExtra("PINCODE", pin);
					this.pinIsOk = true;

					final String SETTINGS_NAME = "NPayPreferences";

					SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("pin", pin);
					editor.commit();

					Toast.makeText(context, "Message: " + body + " PIN Extracted: " + pin, Toast.LENGTH_SHORT).show();

				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
