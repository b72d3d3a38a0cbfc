package com.lanravo.api;

import android.content.Context;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * A Retrofit callback that hands on the body alone, and a failure as the SDK's error.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    /**
     * @param context          the screen the call belongs to; may be null
     * @param showProgressDialog whether a progress dialog is wanted; no caller asks for one
     * @param showErrorDialog  whether an error dialog is wanted; no caller asks for one
     */
    public LanravoCallback(Context context, boolean showProgressDialog, boolean showErrorDialog) {
    }

    public abstract void success(T t);

    public abstract void failure(SkillzError error);

    @Override
    public void success(T t, Response response) {
        success(t);
    }

    @Override
    public void failure(RetrofitError error) {
        failure(new SkillzError(error));
    }
}
