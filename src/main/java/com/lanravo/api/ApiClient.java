/*
 * Builds the REST services on the server URL stored in LanravoPreferences. It also creates a new
 * user on the server, storing that user and the grant from the response header before the caller's
 * callback runs.
 */
package com.lanravo.api;

import android.app.Activity;
import android.content.Context;

import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Builds the API services on the stored server URL and logs new users in.
 */
@Singleton
public class ApiClient {
    private final RestAdapter mRestAdapter;

    @Inject
    public ApiClient(Context context) {
        // The endpoint is read once, here. A later LanravoPreferences.setServerUrl does not change
        // this client, and within the Dagger graph this client is a singleton.
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(LanravoPreferences.instance(context).getServerUrl())
                .build();
    }

    /**
     * Each call creates a new service proxy from the shared adapter.
     */
    public UserApi user() {
        return mRestAdapter.create(UserApi.class);
    }

    public LanravoApi lanravo() {
        return mRestAdapter.create(LanravoApi.class);
    }

    /**
     * Creates a user, stores it and its grant, then calls the callback.
     */
    public void createUserAndLogIn(final Callback<User> callback, final Activity activity) {
        user().createUser(new UserApi.DummyRequest(), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The user and grant are stored before callback.success, so the callback can read
                // them back.
                LanravoUserPreferences.instance(activity).setUser(user);
                for (Header header : response.getHeaders()) {
                    // Header names are compared ignoring case. If the header appears several times
                    // the last value is stored, and if it is absent the stored grant is left as it
                    // was.
                    if (UserApi.GRANT_HEADER.equalsIgnoreCase(header.getName())) {
                        LanravoPreferences.instance(activity).setGrant(header.getValue());
                    }
                }
                callback.success(user, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are passed on unchanged and nothing is stored.
                callback.failure(error);
            }
        });
    }
}
