/*
 * Shows a feedback form built in code and posts the typed text together with values from a shared
 * parameter map. onCreate looks up that map in MapRegistry by the integer key from the intent and
 * closes at once if there is none. send() reads the session token, elapsed time, screen name,
 * session id and API client from the same map. The static isShowing flag is true only between
 * onResume and onPause. onDestroy drops the registry entry only when the activity is really
 * finishing.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanviza.MapRegistry;
import com.lanviza.ParamKeys;
import com.lanviza.http.JsonPayload;
import com.lanviza.http.ResponseCallback;
import com.lanviza.network.ApiClient;

import java.util.Map;

/**
 * Lets the user type feedback and sends it with the session token and the moment of the shake.
 * The parameters come from the MapRegistry entry named by the FEEDBACK_KEY extra.
 */
public class ProvideFeedbackActivity extends Activity {

    /**
     * Static, so it is shared by every instance and can be read from outside the class; a
     * recreated activity sets it again in its own onResume.
     */
    public static boolean isShowing;

    private int key;
    private Map params;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is kept in a field so that onDestroy removes the same registry entry that was
        // read here.
        key = getIntent().getIntExtra(ParamKeys.FEEDBACK_KEY, -1);
        params = MapRegistry.getInstance().get(key);
        if (params == null) {
            finish();
            return;
        }
        setTitle(ParamKeys.FEEDBACK_DIALOG_TITLE);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(this);
        prompt.setText("What would you like to tell us?");
        layout.addView(prompt);

        text = new EditText(this);
        text.setId(android.R.id.edit);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setMinLines(5);
        text.setGravity(Gravity.TOP);
        // A height of 0 with weight 1 makes the text field take all the height left after the
        // prompt and the button row.
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        buttons.addView(cancel);
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(v -> send());
        buttons.addView(send);
        layout.addView(buttons);

        setContentView(layout);
    }

    private void send() {
        String feedback = text.getText().toString().trim();
        // Input that is only whitespace is empty after trim, so nothing is sent and the error is
        // shown on the field instead.
        if (feedback.isEmpty()) {
            text.setError("Please write your feedback");
            return;
        }
        JsonPayload payload = new JsonPayload();
        payload.put("sessionToken", (String) params.get(ParamKeys.SESSION_TOKEN));
        payload.put("text", feedback);
        // String.valueOf turns a missing elapsed time into the text "null" rather than a JSON
        // null.
        payload.put("timestamp", String.valueOf(params.get(ParamKeys.ELAPSED_TIME)));
        payload.put("screenName", (String) params.get(ParamKeys.SCREEN_NAME));
        payload.put("sessionId", (String) params.get(ParamKeys.SESSION_ID));
        // The callbacks use the application context because the activity finishes right after the
        // request is handed over and may be destroyed before the answer arrives.
        final android.content.Context appContext = getApplicationContext();
        ((ApiClient) params.get(ParamKeys.API_CLIENT)).sendFeedback(payload, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Toast.makeText(appContext, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                Toast.makeText(appContext, "Could not send your feedback", Toast.LENGTH_LONG).show();
            }
        });
        // Closes without waiting for the response; the toast reports the outcome later.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // map stays registered for the recreated instance.
        if (isFinishing()) {
            MapRegistry.getInstance().remove(key);
        }
    }
}
