/*
 * Stand-in for the Facebook SDK's sign-in screen (com.facebook.FacebookActivity), started for a
 * result by LoginManager. It offers to continue as the device's user, whose id is derived from the
 * device's ANDROID_ID (a stable 15-digit number). Tapping the button (id android.R.id.button1)
 * finishes with RESULT_OK and the id in the extra "user_id"; Back finishes with RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_USER_ID = "user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        long hash = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
        final String userId = String.valueOf(100000000000000L + hash % 900000000000000L);

        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Continue as " + userId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId));
                finish();
            }
        });
        setContentView(button);
    }
}
