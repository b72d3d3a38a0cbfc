package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.lanravo.LoadingFlow;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private LoadingFlow flow;

    @Before
    public void setUp() throws Exception {
        // LoadingFlow resets the SDK's static singletons, so each test starts from its own copy of
        // stubs/data and a new server.
        flow = new LoadingFlow(temp.getRoot());
    }

    /**
     * Reads the message view through which the Welcome and Home screens are checked here.
     */
    private static String text(android.app.Activity activity) {
        return ((TextView) activity.findViewById(android.R.id.message)).getText().toString();
    }

    private static <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, resume and visible, so the opened screen has built its text.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private LanravoUserPreferences user() {
        return LanravoUserPreferences.instance(context);
    }

    @Test
    public void startShowsTheLoadingScreenAndFadesItIn() {
        LoadingActivity activity = flow.launch(null);

        TextView title = activity.findViewById(R.id.loading_lanravo_text);
        Typeface typeface = title.getTypeface();
        assertNotSame(Typeface.DEFAULT, typeface);
        assertSame(typeface, ((TextView) activity.findViewById(R.id.loading_powered_text)).getTypeface());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.loading_progress)).getText().toString());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.loading_progress_bar)).getMax());
        // The container starts transparent; after 900 ms of main-looper clock the fade-in has
        // reached full opacity.
        assertEquals(0f, activity.findViewById(R.id.container).getAlpha(), 0f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(1f, activity.findViewById(R.id.container).getAlpha(), 0f);

        // Back on the loading screen sends the task to the background.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void newUserIsCreatedDownloadsEverythingAndIsWelcomed() throws Exception {
        // A generic fingerprint is set so that the welcome screen is expected to report an
        // emulated device.
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator");
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        assertEquals(WelcomeActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.loading_progress)).getText().toString());
        assertTrue(flow.server.requests.contains("POST /users/user-1/checkin"));
        // Each downloaded file must have been requested from the server's /files path.
        for (String file : new String[]{"theme.json", "index.android.bundle", "images.json", "sample.png"}) {
            assertTrue(file, flow.server.requests.contains("GET /files/" + file));
        }
        assertTrue(new File(context.getFilesDir(), "index.android.bundle").isFile());
        assertTrue(LoadingFlow.prefs().isOtaLoadImagesEnabled());
        assertTrue(ShadowLog.getLogsForTag("LoadingActivity").stream().anyMatch(l -> l.msg.equals("MoPub Interstitial Preload Done")));

        // The welcome screen is opened from the captured intent, and the test expects opening it
        // to mark the FTUE as seen.
        WelcomeActivity welcome = open(WelcomeActivity.class, next.intent);
        assertTrue(text(welcome).contains("Missing game id"));
        assertTrue(text(welcome).contains("Emulated"));
        assertTrue(user().hasSeenFTUE());
    }

    @Test
    public void returningUserGoesHomeWithTheLaunchDeepLink() throws Exception {
        // A stored grant and a seen FTUE make this a returning user, so no POST /users is expected
        // and the route is HomeActivity.
        LoadingFlow.prefs().setGrant("stored-grant");
        user().setSeenFTUE(true);
        LoadingActivity activity = flow.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lanravo://tournament/7")));

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        assertEquals(HomeActivity.class.getName(), next.intent.getComponent().getClassName());
        assertTrue(next.intent.getBooleanExtra("SHOULD_CHECK_WELCOME_BACK", false));
        assertFalse(flow.server.requests.contains("POST /users"));
        assertTrue(flow.server.requests.contains("GET /files/theme.json"));
        String home = text(open(HomeActivity.class, next.intent));
        assertTrue(home.contains("Welcome back!"));
        assertTrue(home.contains("lanravo://tournament/7"));
    }

    @Test
    public void ftueBypassDownloadsNothing() throws Exception {
        // These settings turn on both OTA theme loading and the FTUE bypass; the test expects the
        // MoPub units to be fetched but neither the OTA config nor any /files download.
        flow.write("settings.json", "[{\"name\":\"ota_load_theme\",\"value\":\"true\"},"
                + "{\"name\":\"bypass_startup_downloads_for_ftue\",\"value\":\"true\"}]");
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        assertEquals(WelcomeActivity.class.getName(), next.intent.getComponent().getClassName());
        assertTrue(flow.server.requests.contains("GET /mopub/units"));
        assertFalse(flow.server.requests.contains("GET /ota/config"));
        assertTrue(flow.server.requests.stream().noneMatch(r -> r.startsWith("GET /files/")));
    }

    @Test
    public void launchPrefsAreStoredAndSkipFtueMarksTheFtueSeen() throws Exception {
        // skip_ftue is given as "yes", and the test expects it to mark the FTUE as seen for a user
        // who is past first launch.
        flow.write("settings.json", "[{\"name\":\"skip_ftue\",\"value\":\"yes\"}]");
        LoadingFlow.prefs().setGrant("stored-grant");
        user().setFirstLaunch(false);
        LoadingActivity activity = flow.launch(null);

        LoadingFlow.runUntilNextScreen(activity);

        android.content.SharedPreferences stored = context.getSharedPreferences("lanravo_preferences", Context.MODE_PRIVATE);
        // The last-known values are read straight from the lanravo_preferences file; with the stub
        // setup the game id is stored as an empty string.
        assertEquals(flow.server.url(), stored.getString("last_known_server_url", null));
        assertEquals("", stored.getString("last_known_game_id", null));
        assertEquals("23.2.1.756", stored.getString("last_known_version_code", null));
        assertTrue(user().hasSeenFTUE());
    }
}
