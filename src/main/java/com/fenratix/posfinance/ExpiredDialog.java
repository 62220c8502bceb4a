/*
 * Shows a modal notice that the session has ended. Pressing OK replaces the stored token in the
 * "login" preferences, opens LoginActivity and finishes the calling activity.
 */
package com.fenratix.posfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

public class ExpiredDialog {
    // the session check: the saved token is dropped and the user signs in again
    public void showExpiredDialog(final Activity activity, final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Session expired")
                .setMessage(R.string.session_expired)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = context.getSharedPreferences(Config.SHARE_PREF_LOGIN,
                                Context.MODE_PRIVATE).edit();
                        editor.putString(Config.SHARE_PREF_TOKEN, "");
                        // commit writes synchronously, so the emptied token is saved before
                        // LoginActivity starts.
                        editor.commit();
                        dialog.dismiss();
                        activity.startActivity(new Intent(context, LoginActivity.class));
                        // Finishing takes the expired screen off the back stack, so back does not
                        // return to it.
                        activity.finish();
                    }
                })
                .show();
    }
}
