/*
 * Builds and keeps one Dagger graph for the whole process. initDagger must run before any getter,
 * since getComponent returns null until then and the two shortcut getters dereference the field
 * directly. The graph binds the application context, builds ApiClient, TrackManager and
 * DeviceUtils from their injectable constructors, and AppModule derives LanravoApi from ApiClient.
 */
package com.lanravo;

import android.content.Context;

import com.lanravo.activity.LoadingActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.DeviceUtils;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Module;
import dagger.Provides;

/**
 * Holds the SDK's Dagger graph.
 */
public class LanravoApplicationDelegate {

    /**
     * Null until the first initDagger call, then never replaced.
     */
    private static AppComponent mAppComponent;

    /**
     * Implemented by classes that inject themselves from a component.
     */
    public interface LanravoComponentInitializer<C, T> {
        void inject(C component, T target);
    }

    /**
     * Singleton scope makes ApiClient and TrackManager one instance per graph, and so one per
     * process.
     */
    @Singleton
    @dagger.Component(modules = AppModule.class)
    public interface AppComponent {
        LoadingActivity.Component.Builder loadingActivityBuilder();

        LanravoApi lanravoApi();

        TrackManager trackManager();

        DeviceUtils deviceUtils();

        @dagger.Component.Builder
        interface Builder {
            @BindsInstance
            Builder context(Context context);

            AppComponent build();
        }
    }

    @Module
    static class AppModule {
        /**
         * Unscoped, so each lanravoApi() call asks ApiClient for a new service proxy on the same
         * shared RestAdapter.
         */
        @Provides
        static LanravoApi provideLanravoApi(ApiClient apiClient) {
            return apiClient.lanravo();
        }
    }

    /**
     * Builds the graph on the first call; later calls keep it.
     */
    public static void initDagger(Context context) {
        // Passing the application context means the graph never holds on to the activity that
        // started it.
        if (mAppComponent == null) {
            mAppComponent = DaggerLanravoApplicationDelegate_AppComponent.builder()
                    .context(context.getApplicationContext())
                    .build();
        }
    }

    /**
     * Returns null before initDagger, so callers such as LanravoControlCenter.initialize fail if
     * the order is wrong.
     */
    public static AppComponent getComponent() {
        return mAppComponent;
    }

    public static TrackManager getCognitoTrackManager() {
        return mAppComponent.trackManager();
    }

    public static DeviceUtils getDeviceUtils() {
        return mAppComponent.deviceUtils();
    }
}
