/*
 * Stand-in for Adjust's signature library (com.adjust.signature:adjust-android-signature), which
 * Adjust 5 requires before it initialises (AdjustSigner looks this class up by name) and whose
 * signer is native Android code that cannot load on the JVM. Adjust calls onResume() and
 * sign(context, parameters, extra, output): the signature put into output is the lowercase hex of
 * HMAC-SHA256 over the parameters sorted by key ("k=v&..."), keyed with "standin-adjust-key".
 */
package com.adjust.sdk.sig;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Signer {
    public void onResume() {
    }

    public void sign(Context context, Map<String, String> parameters, Map<String, String> extra, Map<String, String> output) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> parameter : new TreeMap<>(parameters).entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("standin-adjust-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        output.put("signature", hex.toString());
    }
}
