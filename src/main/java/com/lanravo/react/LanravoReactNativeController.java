/*
 * Downloads the theme, bundle and image list named in the stored OTA config into the app's files
 * directory. Each update method starts its own background thread. The thread streams into a
 * ".part" file, reports percent and then renames that file over the target. Every outcome reaches
 * the FileUpdateProgressReceiver, which moves it to the main thread. getImagePrefetchJsonString
 * reads the downloaded image list back.
 */
package com.lanravo.react;

import android.content.Context;

import com.lanravo.model.OTAConfig;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.inject.Inject;

/**
 * Downloads the OTA config's theme, bundle and image list into the app's files.
 */
public class LanravoReactNativeController {
    /**
     * File names inside getFilesDir(); getImagePrefetchJsonString reads IMAGE_PREFETCH_FILE from
     * the same place.
     */
    public static final String THEME_FILE = "theme.json";
    public static final String BUNDLE_FILE = "index.android.bundle";
    public static final String IMAGE_PREFETCH_FILE = "image_prefetch.json";

    private final Context mContext;

    @Inject
    public LanravoReactNativeController(Context context) {
        mContext = context;
    }

    /**
     * The config is read when the method is called, not when the download finishes.
     */
    public void updateThemeWithProgress(FileUpdateProgressReceiver receiver) {
        download(otaConfig().getThemeUrl(), THEME_FILE, receiver);
    }

    public void updateOtaPackageWithProgress(FileUpdateProgressReceiver receiver) {
        download(otaConfig().getBundleUrl(), BUNDLE_FILE, receiver);
    }

    public void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver receiver) {
        download(otaConfig().getImagesUrl(), IMAGE_PREFETCH_FILE, receiver);
    }

    /**
     * The stored OTA config; without one, a config whose URLs are all null.
     */
    private OTAConfig otaConfig() {
        // With no config stored, the empty OTAConfig gives a null URL, so new URL(null) fails
        // inside the thread and reaches receiver.error.
        OTAConfig config = LanravoPreferences.instance(mContext).getOtaConfig();
        return config == null ? new OTAConfig() : config;
    }

    /**
     * The downloaded image list, or null when there is none.
     */
    public String getImagePrefetchJsonString() {
        try {
            // The bytes are decoded as UTF-8. A missing or unreadable file gives null instead of
            // an exception.
            return new String(Files.readAllBytes(new File(mContext.getFilesDir(), IMAGE_PREFETCH_FILE).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fetches url on a background thread into a temporary file, reporting percent, then puts it
     * in place of fileName. An HTTP code of 400 or more ends in FileUpdateFailedException.
     */
    private void download(final String url, final String fileName, final FileUpdateProgressReceiver receiver) {
        // One thread per call. Two calls for the same file would write the same ".part" file at
        // once.
        new Thread(() -> {
            File target = new File(mContext.getFilesDir(), fileName);
            // Writing to a side file means a failed or partial download never replaces the file
            // already in place.
            File partial = new File(mContext.getFilesDir(), fileName + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                // Codes of 400 and above are refused before any bytes are read. The exception
                // reaches receiver.error through the catch below.
                if (code >= 400) {
                    connection.disconnect();
                    throw new FileUpdateFailedException(code);
                }
                // This is -1 when the server sends no length; then no progress is reported, only
                // the final completion.
                long length = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (length > 0) {
                            // The product is computed in long, so large files do not overflow. For
                            // example, 4096 of 16384 bytes gives 409600 / 16384 = 25 percent.
                            receiver.progress((int) (done * 100 / length));
                        }
                    }
                }
                // The target is only replaced once the stream has been fully written and closed by
                // the try-with-resources.
                if (!partial.renameTo(target)) {
                    throw new IOException("Could not save " + fileName);
                }
                receiver.completed(true);
            } catch (Exception e) {
                receiver.error(e);
            }
        }).start();
    }
}
