package com.lanravo.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.lanravo.react.LanravoReactNativeController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the downloaded theme.
 */
public class LanravoStyleManager {
    private static final String TAG = LanravoStyleManager.class.getSimpleName();

    private static JSONObject mTheme;

    /**
     * Drops the theme read so far; the next call reads the file again.
     */
    public static void reloadTheme() {
        mTheme = null;
    }

    /**
     * The theme's "background": a ColorDrawable for "#rrggbb", a Uri for a URL, null when the
     * theme has none.
     */
    public static Object getBackground(Context context) {
        String background = getTheme(context).optString("background", "");
        if (background.startsWith("#")) {
            return new ColorDrawable(Color.parseColor(background));
        }
        return background.isEmpty() ? null : Uri.parse(background);
    }

    private static JSONObject getTheme(Context context) {
        if (mTheme == null) {
            File file = new File(context.getFilesDir(), LanravoReactNativeController.THEME_FILE);
            try {
                mTheme = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                ContraUtils.log(TAG, "d", "No readable theme: " + e.getMessage());
                return new JSONObject();
            }
        }
        return mTheme;
    }
}
