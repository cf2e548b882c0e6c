package com.talviria.googleUMP.UMP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.talviria.R;
import com.talviria.googleUMP.WarriorGoogleUMP;

/**
 * The privacy notice shown to players in Brazil (LGPD), where Google's consent form does not
 * apply. Once the player closes it, the choice is kept and the notice is not shown again; either
 * way the consent listener then runs.
 */
public class UMPView {
    private static final String SP_NAME = "warrior_ump";
    private static final String KEY_ACCEPTED = "lgpd_notice_accepted";

    public void init(final Activity act, final WarriorGoogleUMP.RequestConsentListener listener) {
        final SharedPreferences sp = act.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(KEY_ACCEPTED, false)) {
            onClosed(listener);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(R.string.ump_view_title)
                .setMessage(R.string.ump_view_message)
                .setPositiveButton(R.string.ump_view_accept, null)
                .setCancelable(false)
                .create();
        dialog.setOnDismissListener(d -> {
            sp.edit().putBoolean(KEY_ACCEPTED, true).apply();
            onClosed(listener);
        });
        dialog.show();
    }

    private void onClosed(WarriorGoogleUMP.RequestConsentListener listener) {
        if (listener != null) {
            listener.onResult();
        }
    }
}
