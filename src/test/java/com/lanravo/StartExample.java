package com.lanravo;

import android.os.Bundle;
import android.widget.TextView;

import com.lanravo.activity.LoadingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.TreeSet;

/**
 * The start example, not part of the test run: serves stubs/data from the stand-in server, opens
 * LoadingActivity as a new user would and prints where it leads.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        LoadingFlow flow = new LoadingFlow(temp.getRoot());
        System.out.println("Server stand-in at " + flow.server.url());
        LoadingActivity activity = flow.launch(null);

        ShadowActivity.IntentForResult next = LoadingFlow.runUntilNextScreen(activity);

        System.out.println("Progress: " + ((TextView) activity.findViewById(R.id.loading_progress)).getText());
        if (next == null) {
            System.out.println("No next screen opened");
            return;
        }
        System.out.println("Next screen: " + next.intent.getComponent().getShortClassName());
        Bundle extras = next.intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
        }
        System.out.println("Server requests: " + flow.server.requests);
        flow.server.stop();
    }
}
