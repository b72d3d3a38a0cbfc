/*
 * Robolectric tests of how LoadingActivity fails and recovers. An unreachable server or a missing
 * settings file leads to AppDisabledActivity in the matching mode, and a canceled result from that
 * screen retries the setup, or exits when exit_allowed is set. A test-keys build opens
 * RootedDeviceDetected before any request, shouldRetryStep allows three retries of network errors
 * and retriable download failures, and steps that give up still reach WelcomeActivity. Each error
 * screen is opened from its captured intent to check its text and button.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanravo.Lanravo;
import com.lanravo.LoadingFlow;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.FileUpdateFailedException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.SkillzError;

@RunWith(RobolectricTestRunner.class)
public class LoadingFailuresTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LoadingFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new LoadingFlow(temp.getRoot());
    }

    /**
     * Opens the screen next started, checks its text and that its button finishes it.
     */
    private static void assertScreen(ShadowActivity.IntentForResult next, Class<? extends Activity> cls, String text, String button) {
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        // The screen is fully set up from the captured intent, so its extras decide its message.
        Activity screen = Robolectric.buildActivity(cls, next.intent).setup().get();
        assertTrue(((TextView) screen.findViewById(android.R.id.message)).getText().toString().contains(text));
        Button action = screen.findViewById(android.R.id.button1);
        assertEquals(button, action.getText().toString());
        action.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableServerShowsNoNetworkScreen() throws Exception {
        // The server is stopped before launch, so the first request cannot connect.
        flow.server.stop();
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        assertEquals("NO_NETWORK_MODE", next.intent.getStringExtra("AppDisabledMode"));
        assertScreen(next, AppDisabledActivity.class, "No network connection", "Try again");
    }

    @Test
    public void httpErrorShowsTheServersMessageAndReturnRetriesTheSetup() throws Exception {
        // Moving settings.json away makes the server answer /settings with an error whose message
        // the screen shows; moving it back before the canceled result lets the retried setup reach
        // WelcomeActivity.
        File settings = new File(flow.folder, "settings.json");
        File saved = new File(temp.getRoot(), "settings.saved");
        Files.move(settings.toPath(), saved.toPath());
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        assertEquals("INTEGRATION_ERROR", next.intent.getStringExtra("AppDisabledMode"));
        assertScreen(next, AppDisabledActivity.class, "Nothing at /settings", "Try again");

        Files.move(saved.toPath(), settings.toPath());
        // A canceled result from the error screen restarts the setup steps in the same
        // LoadingActivity.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        next = LoadingFlow.runUntilNextScreen(activity);
        assertEquals(WelcomeActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void returnFromTheErrorScreenExitsWhenAllowed() throws Exception {
        // exit_allowed is stored before launch, so the canceled result finishes the loading screen
        // instead of retrying.
        LoadingFlow.prefs().updateSettings(new Gson().fromJson("[{\"name\":\"exit_allowed\",\"value\":\"true\"}]", SettingCell[].class));
        flow.server.stop();
        LoadingActivity activity = flow.launch(null);
        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootedDeviceShowsRootedScreenAndExitsOnReturn() throws Exception {
        // test-keys tags make RootUtil report a rooted device, so the rooted screen is started
        // during launch itself, before any server request and without advancing the clock.
        ShadowBuild.setTags("test-keys");
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();

        assertEquals(6777, next.requestCode);
        assertScreen(next, RootedDeviceDetected.class, "rooted device", "Exit");
        assertTrue(flow.server.requests.isEmpty());
        // The foreground flag is set by hand so that the test can see the exit clear it.
        Lanravo.mIsLanravoActivityInForeground = true;
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(Lanravo.mIsLanravoActivityInForeground);
    }

    @Test
    public void onlyNetworkErrorsAndFailedDownloadsAreRetriedThreeTimes() {
        // The activity is only created, and shouldRetryStep is called on it directly.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).create().get();
        Exception download = new FileUpdateFailedException(404);
        // Three retries are granted for the same failure, and the fourth is refused.
        for (int i = 0; i < 3; i++) {
            assertTrue(activity.shouldRetryStep(download));
        }
        assertFalse(activity.shouldRetryStep(download));
        // The count starts again after a give-up.
        assertTrue(activity.shouldRetryStep(new FileUpdateFailedException(500)));
        // A network-kind RetrofitError wrapped in SkillzError is retried, while a 304 download, an
        // unexpected-kind error and a plain IOException are not.
        assertTrue(activity.shouldRetryStep(new SkillzError(RetrofitError.networkError("http://x", new IOException("refused")))));
        assertFalse(activity.shouldRetryStep(new FileUpdateFailedException(304)));
        assertFalse(activity.shouldRetryStep(RetrofitError.unexpectedError("http://x", new IOException("bad"))));
        assertFalse(activity.shouldRetryStep(new IOException("not a download")));
    }

    @Test
    public void stepsThatGiveUpStillEndOnTheNextScreen() throws Exception {
        // theme.json and the MoPub units are removed and images.json holds no list. The theme is
        // then requested four times (one try plus three retries), the image list only once, and
        // progress still ends at 100%.
        new File(flow.folder, "theme.json").delete();
        new File(flow.folder, "mopub_units.json").delete();
        flow.write("images.json", "not a list");
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        assertEquals(WelcomeActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(4, Collections.frequency(flow.server.requests, "GET /files/theme.json"));
        assertEquals(1, Collections.frequency(flow.server.requests, "GET /files/images.json"));
        assertTrue(flow.server.requests.contains("GET /files/index.android.bundle"));
        assertEquals("100%", ((TextView) activity.findViewById(com.lanravo.R.id.loading_progress)).getText().toString());
    }

    @Test
    public void userCreationThatKeepsFailingShowsTheErrorScreen() throws Exception {
        LoadingActivity activity = flow.launch(null);
        // Waits up to about 5 s of real time for the settings request, so that the server stops
        // after settings are fetched but before the later steps run.
        for (int i = 0; i < 500 && !flow.server.requests.contains("GET /settings"); i++) {
            Thread.sleep(10);
        }
        flow.server.stop();

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        // The OTA theme flag from the stub settings shows that the settings step succeeded before
        // the failure.
        assertTrue(LoadingFlow.prefs().isOtaLoadThemeEnabled());
        assertEquals("NO_NETWORK_MODE", next.intent.getStringExtra("AppDisabledMode"));
    }
}
