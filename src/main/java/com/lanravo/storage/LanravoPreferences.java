/*
 * Keeps the SDK's settings, OTA config, ad units, grant and server values in one private
 * SharedPreferences file, through one shared instance. Server settings are stored as strings under
 * a "setting_" prefix and read back by typed getters. The OTA config and ad units are stored as
 * Gson JSON and parsed again on each read. Server URL and game id fall back to string resources
 * until a value is stored.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;

/**
 * The SDK's stored settings, configuration and login.
 */
public class LanravoPreferences {
    /**
     * Keeps server settings apart from the other keys, so a setting named "grant" would be stored
     * as "setting_grant".
     */
    private static final String SETTING_PREFIX = "setting_";

    private static LanravoPreferences mInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    private LanravoPreferences(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("lanravo_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The first context given fixes the instance. Its application context is kept, so no activity
     * is held.
     */
    public static LanravoPreferences instance(Context context) {
        if (mInstance == null) {
            mInstance = new LanravoPreferences(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * The instance made by an earlier instance(Context) call.
     */
    public static LanravoPreferences instance() {
        return mInstance;
    }

    // region Settings

    /**
     * Stores each setting under its name; settings not in the array keep their values.
     */
    public void updateSettings(SettingCell[] settings) {
        // apply writes asynchronously, but the in-memory values are updated at once, so an
        // immediate read sees them. An empty array changes nothing.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (SettingCell setting : settings) {
            editor.putString(SETTING_PREFIX + setting.getName(), setting.getValue());
        }
        editor.apply();
    }

    private boolean getBooleanSetting(String name) {
        // Reads the stored string. A missing setting gives null and so false, and only "true" in
        // any letter case gives true; "1" or "yes" give false.
        return Boolean.parseBoolean(mPrefs.getString(SETTING_PREFIX + name, null));
    }

    public boolean isOtaLoadThemeEnabled() {
        return getBooleanSetting("ota_load_theme");
    }

    public boolean isOtaLoadBundleEnabled() {
        return getBooleanSetting("ota_load_bundle");
    }

    public boolean isOtaLoadImagesEnabled() {
        return getBooleanSetting("ota_load_images");
    }

    public boolean shouldBypassStartupDownloadsForFTUE() {
        return getBooleanSetting("bypass_startup_downloads_for_ftue");
    }

    public boolean shouldForcePackagedOtaBundle() {
        return getBooleanSetting("force_packaged_ota_bundle");
    }

    public boolean isExitAllowed() {
        return getBooleanSetting("exit_allowed");
    }

    public String getSkipFTUE() {
        return mPrefs.getString(SETTING_PREFIX + "skip_ftue", "");
    }

    // endregion

    // region OTA config and ad units

    public void setOtaConfig(OTAConfig config) {
        // The whole config is replaced as one JSON string.
        mPrefs.edit().putString("ota_config", mGson.toJson(config)).apply();
    }

    public OTAConfig getOtaConfig() {
        // Gson returns null when no config has been stored.
        return mGson.fromJson(mPrefs.getString("ota_config", null), OTAConfig.class);
    }

    /**
     * A missing config counts as not required.
     */
    public boolean isOtaConfigRequired() {
        OTAConfig config = getOtaConfig();
        return config != null && config.isRequired();
    }

    public String getOtaConfigBundleUrl() {
        OTAConfig config = getOtaConfig();
        return config == null ? null : config.getBundleUrl();
    }

    public void updateMopubAdUnits(MoPubAdUnits[] adUnits) {
        mPrefs.edit().putString("mopub_ad_units", mGson.toJson(adUnits)).apply();
    }

    /**
     * Null when none are stored. AdProviderMoPub.getUnitKey loops over the array it is given, so a
     * null array passed to it fails.
     */
    public MoPubAdUnits[] getMopubAdUnits() {
        return mGson.fromJson(mPrefs.getString("mopub_ad_units", null), MoPubAdUnits[].class);
    }

    // endregion

    // region Login and server

    public String getGrant() {
        return mPrefs.getString("grant", null);
    }

    public void setGrant(String grant) {
        mPrefs.edit().putString("grant", grant).apply();
    }

    public String getServerUrl() {
        // The stored value wins, and the resource URL is the default. ApiClient reads this once
        // when it is built.
        return mPrefs.getString("server_url", mContext.getString(R.string.lanravo_server_url));
    }

    public void setServerUrl(String serverUrl) {
        mPrefs.edit().putString("server_url", serverUrl).apply();
    }

    public String getGameId() {
        return mPrefs.getString("game_id", mContext.getString(R.string.lanravo_game_id));
    }

    /**
     * The three "last known" values are only written here; this class has no getter for them.
     */
    public void setLastKnownServerUrl(String serverUrl) {
        mPrefs.edit().putString("last_known_server_url", serverUrl).apply();
    }

    public void setLastKnownGameId(String gameId) {
        mPrefs.edit().putString("last_known_game_id", gameId).apply();
    }

    public void setLastKnownVersionCode(String versionCode) {
        mPrefs.edit().putString("last_known_version_code", versionCode).apply();
    }

    public void setCurrentPresentationOrientation(String orientation) {
        mPrefs.edit().putString("current_presentation_orientation", orientation).apply();
    }

    // endregion
}
