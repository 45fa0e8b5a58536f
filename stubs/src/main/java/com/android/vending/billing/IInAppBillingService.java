/*
 * Stand-in for Google Play's in-app billing service, version 3: the interface that
 * com.valraren.gamesdk.billingv3.IabHelper calls on the bound service. The service itself is
 * InAppBillingService, which runs in this process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * asInterface below sends a null or remote binder to the in-process service; AIDL-generated stubs
 * return null or a proxy.
 */
public interface IInAppBillingService extends IInterface {

    /** 0 when the billing API version supports the product type. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** The owned products: RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** RESPONSE_CODE and, when 0, BUY_INTENT: the purchase screen's Intent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** 0 when the owned purchase with this token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a bound binder. No other process hosts Google Play here, so a binder
         * that is not a local service (a test host answers a bind with none) means the in-process
         * service.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return InAppBillingService.getInstance();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
