package com.lanravo.activity;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The plain content of the SDK's message screens: a text and, optionally, a button that
 * finishes the screen.
 */
public final class MessageScreen {
    /**
     * @param buttonText the button's text resource, or 0 for no button
     */
    public static void show(Activity activity, CharSequence text, int buttonText) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView message = new TextView(activity);
        message.setId(android.R.id.message);
        message.setTextSize(18);
        message.setText(text);
        layout.addView(message);
        if (buttonText != 0) {
            Button button = new Button(activity);
            button.setId(android.R.id.button1);
            button.setText(buttonText);
            button.setOnClickListener(v -> activity.finish());
            layout.addView(button);
        }
        activity.setContentView(layout);
    }
}
