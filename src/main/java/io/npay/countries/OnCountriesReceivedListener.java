package io.npay.countries;

import java.util.ArrayList;

public interface OnCountriesReceivedListener 
{
		/**
		 * countries is null when the response was empty, and an empty list when the meta code is
		 * not 200 or an entry can't be read.
		 */
		public void onCountriesDataReceive(ArrayList<NPayCountry> countries);
}
