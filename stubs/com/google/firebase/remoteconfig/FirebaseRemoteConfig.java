/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
 * fetchAndActivate() fetches the project's values from the data file remote_config.json next to
 * this class (a JSON object of key -> value) and activates them; its Task answers true when the
 * active values changed. getString answers the active value, "" when the key is absent.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class FirebaseRemoteConfig {
    private static final String VALUES = "/com/google/firebase/remoteconfig/remote_config.json";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream(VALUES)) {
            JSONObject values = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, values.getString(key));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
