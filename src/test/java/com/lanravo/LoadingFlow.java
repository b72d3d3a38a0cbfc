package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import com.lanravo.activity.LoadingActivity;
import com.lanravo.server.StandInServer;
import com.lanravo.storage.LanravoPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Runs LoadingActivity under Robolectric against a StandInServer serving a copy of stubs/data.
 */
public class LoadingFlow {
    public final File folder;
    public StandInServer server;

    /**
     * Copies stubs/data into folder, clears the static state a former run left, and starts the
     * server with the app pointed at it.
     */
    public LoadingFlow(File folder) throws Exception {
        this.folder = folder;
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        clear(LanravoApplicationDelegate.class, "mAppComponent");
        clear(LanravoControlCenter.class, "mInstance");
        clear(LanravoPreferences.class, "mInstance");
        clear(com.lanravo.storage.LanravoUserPreferences.class, "mInstance");
        clear(com.lanravo.util.LanravoStyleManager.class, "mTheme");
        clear(Picasso.class, "singleton");
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = new StandInServer(folder);
        prefs().setServerUrl(server.url());
    }

    public static void clear(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public static LanravoPreferences prefs() {
        return LanravoPreferences.instance(RuntimeEnvironment.getApplication());
    }

    public void write(String name, String content) throws IOException {
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates and resumes LoadingActivity. It is not made visible: that would let the
     * Choreographer move the clock before the first frame is checked.
     */
    public LoadingActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoadingActivity.class, intent).create().start().resume().get();
    }

    /**
     * Moves the main looper's clock, while the server and downloads run in real time, until
     * activity starts another screen; null after about 20 s.
     */
    public static ShadowActivity.IntentForResult runUntilNextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
