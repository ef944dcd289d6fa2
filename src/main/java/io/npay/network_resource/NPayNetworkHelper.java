package io.npay.network_resource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogTexts;
import io.npay.resources.NPayConstants;

/**
 * Tells whether the device is online. The status methods without a context read the static
 * context c, which callers set first.
 */
public class NPayNetworkHelper {

	public static Context c;

	public static int getConnectivityStatus() {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return NPayConstants.TYPE_WIFI;
			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				return NPayConstants.TYPE_MOBILE;
		}
		return NPayConstants.TYPE_NOT_CONNECTED;
	}

	public static int getOnlineStatus() {
		return getConnectivityStatus();
	}

	public static String getConnectivityStatusString(Context context) {
		c = context;
		int conn = getConnectivityStatus();
		if (conn == NPayConstants.TYPE_WIFI)
			return "Wifi enabled";
		if (conn == NPayConstants.TYPE_MOBILE)
			return "Mobile data enabled";
		return "Not connected to Internet";
	}

	/**
	 * Shows the no-network dialog on the given context, or on c when it is null.
	 */
	public static void showNoNetworkAlertDialog(Context context) {
		NPayDialogTexts texts = new NPayDialogTexts();
		new NPayCustomView(context != null ? context : c, null).alertDialogGeneric(NPayConstants.ACCEPTANCE_BUTTON,
				texts.getDialogText("msg_network_not_found"), texts.getDialogText("title_network_not_found"),
				texts.getDialogText("btn_accept"));
	}
}
