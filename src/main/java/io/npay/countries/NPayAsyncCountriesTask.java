/*
 * Fetches the country list with an HTTP GET in the background and turns the JSON reply into
 * NPayCountry objects with their carriers. params[0] is the URL and params[1] the query string.
 * onPostExecute runs on the UI thread and always makes exactly one listener call: null for an
 * empty reply, otherwise a list that may be empty.
 */
package io.npay.countries;

import android.os.AsyncTask;

import io.npay.network_resource.NPayHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NPayAsyncCountriesTask extends AsyncTask<String, String, String> {

	private OnCountriesReceivedListener onCountriesReceivedListener = null;
	/**
	 * Set from meta.code in onPostExecute, so it is meaningful only after that has run.
	 */
	public int response_code;

	public NPayAsyncCountriesTask(
			OnCountriesReceivedListener onCountriesReceivedListener) {
		this.onCountriesReceivedListener = onCountriesReceivedListener;
	}

	@Override
	protected String doInBackground(String... params) {
		String resp = "";
		String ws_url = params[0];
		int param_count = params.length - 1;

		List<NameValuePair> param = new ArrayList<NameValuePair>(param_count);

		// Splits each "key=value" argument; an argument with no "=" gets an empty value, and
		// "a=b=c" keeps only "b".
		for (int i = 1; i < params.length; i++) {
			String values[] = params[i].split("=");
			String postValue = "";
			if (values.length > 1) {
				postValue = values[1];
			}
			param.add(new BasicNameValuePair(values[0], postValue));

		}

		try {

			
			// Only params[1] is sent with the GET; any exception leaves resp as "", which
			// onPostExecute turns into a null callback.
			resp = NPayHttpHelper.executeHttpGet(ws_url, params[1]);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return resp;

	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals("")) {
        onCountriesReceivedListener.onCountriesDataReceive(null);	
		} else {

			try {

				JSONObject jsonObj = new JSONObject(result);
				// A reply without meta or code throws here and ends in the catch, so it yields an
				// empty list rather than null.
				this.response_code = jsonObj.getJSONObject("meta").getInt(
						"code");

				ArrayList<NPayCountry> countries=new ArrayList<NPayCountry>();
				if (this.response_code == 200) {

				
					// Each country needs all six fields and a carriers array; carriers become
					// NPayCarrier objects in reply order.
					JSONArray json_array = jsonObj.getJSONObject("data")
							.getJSONArray("countries");

						// A missing key or a wrong type in any entry throws. The catch below logs it
						// and gives the listener an empty list, as for an error code.
						for (int i = 0; i < json_array.length(); i++) {

						JSONObject js = json_array.getJSONObject(i);
						String country_name = js.getString("country_name");
						String country_code = js.getString("vc_country_code");
						Integer min_length = js.getInt("i_min_length");
						Integer max_length = js.getInt("i_max_length");
						Integer prefix = js.getInt("i_country_prefix");
						String msisdn_regex = js.getString("vc_msisdn_regex");
						
					    ArrayList<NPayCarrier> carriers=new ArrayList<NPayCarrier>();		
						JSONArray jsArrayCarrier=js.getJSONArray("carriers");
						
						for(int j=0;j<jsArrayCarrier.length();j++)
						{
								
							JSONObject jsObjCarrier=jsArrayCarrier.getJSONObject(j);
							String carrier_id=jsObjCarrier.getString("vc_carrier_identifier");
							String carrier_name=jsObjCarrier.getString("vc_name");
							
							NPayCarrier carrierObj=new NPayCarrier();
							carrierObj.setIdentifier(carrier_id);
							carrierObj.setName(carrier_name);
							carriers.add(carrierObj);
								
						}
						
						

						NPayCountry npc = new NPayCountry();
						npc.setCountryName(country_name);
						npc.setCountryCode(country_code);
						npc.setPrefix(prefix);
						npc.setMinLength(min_length);
						npc.setMaxLength(max_length);
						npc.setMsisdnRegex(msisdn_regex);
						npc.setCarriers(carriers);
						
						countries.add(npc);

					}
						
					onCountriesReceivedListener.onCountriesDataReceive(countries);
				}
				else
				{
				// A code other than 200 gives the listener the still-empty list, not null.
				onCountriesReceivedListener.onCountriesDataReceive(countries);	
				}

			} catch (Exception e) {

				e.printStackTrace();
				onCountriesReceivedListener.onCountriesDataReceive(new ArrayList<NPayCountry>());
			}

		}
	}

}
