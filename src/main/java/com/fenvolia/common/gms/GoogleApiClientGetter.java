/*
 * Supplies a GoogleApiClient through the AsyncGetter mechanism, sharing one client across all
 * instances. The client, a one-permit semaphore and a counter are all static, and the superclass
 * reaches the semaphore and counter through the overridden accessors. run reuses the client if it
 * is already connected; otherwise it builds a new one from the given APIs and scopes and connects
 * it. The result comes back through finishGetting, either as the client from onConnected or as
 * null from onConnectionFailed, which can first post a notification holding the resolution intent.
 */
package com.fenvolia.common.gms;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.fenvolia.common.AsyncGetter;
import com.fenvolia.common.R;
import com.fenvolia.common8.NotificationInfo;

import java.util.concurrent.Semaphore;

public class GoogleApiClientGetter extends AsyncGetter<GoogleApiClient> implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static GoogleApiClient googleApiClient;
    /**
     * There is a single permit, shared by every instance through getSemaphore.
     */
    private static Semaphore semaphore = new Semaphore(1);
    /**
     * This counter is static and changes only through increaseCount and decreaseCount.
     */
    private static int count = 0;
    private Api[] apis;
    private Scope[] scopes;
    private boolean showNotificationOnAuthorizationNeeded;

    public GoogleApiClientGetter(Context context, Api[] apis, Scope[] scopes, boolean showNotificationOnAuthorizationNeeded) {
        super(context);
        this.apis = apis;
        this.scopes = scopes;
        this.showNotificationOnAuthorizationNeeded = showNotificationOnAuthorizationNeeded;
    }

    protected GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    protected void setGoogleApiClient(GoogleApiClient googleApiClient) {
        GoogleApiClientGetter.googleApiClient = googleApiClient;
    }

    @Override
    public void run() {
        super.run();
        // A client that exists but is not connected gets replaced, not reconnected.
        if (getGoogleApiClient() == null || !getGoogleApiClient().isConnected()) {
            // This instance receives both the connection callbacks and the failure callback for
            // the new client.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context, this, this);
            for (Api api : apis) builder = builder.addApi(api);
            for (Scope scope : scopes) builder = builder.addScope(scope);
            setGoogleApiClient(builder.build());
            getGoogleApiClient().connect();
        } else {
            finishGetting(getGoogleApiClient());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A notification is posted only when this flag is set and the failure has a resolution;
        // tapping it fires the resolution's pending intent.
        if (showNotificationOnAuthorizationNeeded && connectionResult.hasResolution()) {
            NotificationInfo notificationInfo = new NotificationInfo(context)
                    .setTitle("Authorization needed")
                    .setText("Please touch here to authorize " + context.getString(R.string.app_name))
                    .setActionPending(connectionResult.getResolution());
            notificationInfo.notifyAutomaticType();
        }
        // The shared client is cleared so the next run builds a new one, and the waiting caller
        // receives null.
        setGoogleApiClient(null);
        finishGetting(getGoogleApiClient());
    }

    @Override
    public void onConnected(Bundle bundle) {
        finishGetting(getGoogleApiClient());
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected int increaseCount() {
        return ++count;
    }

    @Override
    protected int decreaseCount() {
        return --count;
    }

    @Override
    protected Semaphore getSemaphore() {
        return semaphore;
    }

    @Override
    protected String getGetterName() {
        return "Google Api Client";
    }
}
