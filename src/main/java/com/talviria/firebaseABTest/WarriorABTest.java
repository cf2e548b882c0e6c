/*
 * Starts a single fetchAndActivate on the Firebase Remote Config singleton and logs its outcome.
 */
package com.talviria.firebaseABTest;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Firebase A/B testing: fetches and activates the Remote Config values of the experiments this
 * install takes part in.
 */
public class WarriorABTest {
    private static final String TAG = "WarriorABTest";
    private static WarriorABTest m_Inst;

    public static synchronized WarriorABTest getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorABTest();
        }
        return m_Inst;
    }

    public void initSDK(Activity act) {
        // The call returns at once, and the listener runs when the task completes. Activated
        // values apply to later reads of Remote Config.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // The result is true when freshly fetched values were activated and false when
                    // the active ones were already current.
                    Log.d(TAG, "remote config activated: " + task.getResult());
                } else {
                    Log.e(TAG, "remote config fetch failed: " + task.getException());
                }
            }
        });
    }
}
