/*
 * Facade over the NPay payment services that an activity creates and then calls. Construction
 * fetches device info at once. It also builds the payment and catalog services when the host
 * activity itself implements their listener interfaces. Each setOn...Listener method replaces the
 * matching service with a new one bound to the given listener. The countries, PIN and subscription
 * calls therefore work only after their setter has run. Public calls such as requestPurchase or
 * sendPin delegate to the current service, and subscription status first passes through a
 * credentials check.
 */
package io.npay.activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.npay.catalog.NPayCatalog;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.countries.NPayCountriesList;
import io.npay.countries.OnCountriesReceivedListener;
import io.npay.custom_view.NPayCustomView;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.pin.NPayPin;
import io.npay.pin.OnPinInfoReceivedListener;
import io.npay.purchase_payment.NPayPurchasePayment;
import io.npay.purchase_payment.OnPurchaseDataListener;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.subscriptions.NPaySubscription;
import io.npay.subscriptions.OnSubscriptionStatusReceivedListener;
import io.npay.user_credentials.NPayUserCredentials;

public class NPay {

    /**
     * The activity given to the constructor; the same object is also held in externalContext.
     */
    protected Activity mainActivity;
    //Services
    private NPayDeviceInfo npayDeviceInfo;
    /**
     * Null until hasValidCustomerData first runs, and replaced by a new object on every call to
     * it.
     */
    private NPayUserCredentials userCredentials;
    private NPayCatalog npayCatalog;
    private NPayPurchasePayment payment;
    private NPaySubscription subscription;
    private NPayCountriesList countriesList;
    private NPayPin pin;
    //Event Listeners
    private OnCatalogReceivedListener onCatalogReceivedListener;
    private OnPurchaseDataListener onPurchaseDataListener;
    private OnSubscriptionStatusReceivedListener onSubscriptionStatusReceivedListener;
    private OnCountriesReceivedListener onCountriesReceivedListener;
    private OnPinInfoReceivedListener onPinResponseReceivedListener;
    //Contexts:
    private Context externalContext;
    /**
     * Together with externalContext these are three views of one activity: the activity itself,
     * its base context and its application context. Each service receives the ones it needs.
     */
    private Context baseContext;
    private Context applicationContext;


    /**
     * The context fields are set before initializeNpay runs; the log line records the SDK version
     * string under the NPAY_DEBUG tag.
     */
    public NPay(Activity activity) {
        this.externalContext = activity;
        this.baseContext = activity.getBaseContext();
        this.applicationContext = activity.getApplicationContext();
        this.mainActivity = activity;
        initializeNpay(activity, activity.getApplicationContext(), activity.getBaseContext());
        Log.i("NPAY_DEBUG", "NPay V1.420150831");
    }

    /**
     * With valid credentials it asks the subscription service for status; otherwise it asks the
     * credentials object for extra credentials using NPayConstants.HEADERS.
     */
    private void getSubscriptionStatus(int subsState) {
        if (this.hasValidCustomerData()) {
            this.subscription.getSubscriptionStatus();
        } else {
            // userCredentials is the object that hasValidCustomerData has just built, so it is set
            // on this path.
            this.userCredentials.getExtraCredentials(NPayConstants.HEADERS);
        }

    }


    /**
     * countriesList is assigned only by setOnCountriesReceivedListener, so that must be called
     * first.
     */
    public void getCountriesList() {
        this.countriesList.getCountriesList();
    }

    public NPayCatalog getNpayCatalog() {
        return npayCatalog;
    }

    public NPayDeviceInfo getNpayDeviceInfo() {
        return npayDeviceInfo;
    }

    public NPayPurchasePayment getPayment() {
        return payment;
    }

    public void getSubscriptionStatus() {
        this.getSubscriptionStatus(0);
    }

    /**
     * Builds a fresh query handler, custom view and credentials object on each call, passing in
     * the current subscription service, then returns that object's credential check.
     */
    public boolean hasValidCustomerData() {
        NPayQueryHandler queryHandlerHelper = new NPayQueryHandler(baseContext);
        NPayCustomView customView = new NPayCustomView(externalContext, queryHandlerHelper);
        userCredentials = new NPayUserCredentials(applicationContext, baseContext, externalContext, subscription,customView);
        return userCredentials.hasValidCredentials();
    }

    /**
     * If the activity implements neither listener interface, payment and catalog stay null until
     * their setters are called.
     */
    public void initializeNpay(final Context activityContext, final Context applicationContext, final Context baseContext) {
        npayDeviceInfo = new NPayDeviceInfo(applicationContext);
        npayDeviceInfo.getDeviceInfo();
        if (activityContext instanceof OnPurchaseDataListener) {
            payment = new NPayPurchasePayment(baseContext, activityContext, applicationContext, (OnPurchaseDataListener) activityContext);
        }
        if (activityContext instanceof OnCatalogReceivedListener) {
            npayCatalog = new NPayCatalog(activityContext, (OnCatalogReceivedListener) activityContext);
        }


    }

    /**
     * payment comes from initializeNpay or from setOnOnPurchaseDataListener; without either, it is
     * null.
     */
    public void requestPurchase(String productId) {
        this.payment.requestPurchase(productId);
    }

    public void sendPin(final String fullPhoneNumber, final String pincode) {
        // pin is assigned only by setOnPinResponseReceivedListener.
        this.pin.sendPin(fullPhoneNumber, pincode);
    }

    public void setOnCatalogReceivedListener(OnCatalogReceivedListener listener) {
        this.onCatalogReceivedListener = listener;
        // Replaces any catalog service built in initializeNpay.
        this.npayCatalog = new NPayCatalog(externalContext, this.onCatalogReceivedListener);
    }

    public void setOnCountriesReceivedListener(OnCountriesReceivedListener listener) {
        this.onCountriesReceivedListener = listener;
        this.countriesList = new NPayCountriesList(baseContext, this.onCountriesReceivedListener);
    }

    public void setOnOnPurchaseDataListener(OnPurchaseDataListener listener) {
        this.onPurchaseDataListener = listener;
        // Replaces any payment service built in initializeNpay, binding it to this listener
        // instead of the activity.
        this.payment = new NPayPurchasePayment(baseContext, externalContext, applicationContext, this.onPurchaseDataListener);
    }

    public void setOnPinResponseReceivedListener(OnPinInfoReceivedListener listener) {
        this.onPinResponseReceivedListener = listener;
        this.pin = new NPayPin(baseContext, this.onPinResponseReceivedListener);
    }

    public void setSubscriptionStatusReceivedListener(OnSubscriptionStatusReceivedListener listener) {
        this.onSubscriptionStatusReceivedListener = listener;
        // The new subscription service is picked up by hasValidCustomerData the next time it
        // builds credentials.
        this.subscription = new NPaySubscription(baseContext, this.onSubscriptionStatusReceivedListener, externalContext);
    }

    public void validatePin(final Integer pinId, final String phoneNumber, final String pincode, final String subType) {
        // The arguments are reordered in this call: pincode goes before phoneNumber. As with
        // sendPin, setOnPinResponseReceivedListener must have run.
        this.pin.validatePin(pinId, pincode, phoneNumber, subType);
    }

}
