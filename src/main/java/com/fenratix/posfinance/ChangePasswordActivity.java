/*
 * Lets a signed-in user change the password. The button passes both fields to changePassword,
 * which posts them as JSON to the shared Volley queue with the saved token in the Authorization
 * header. The server's msg is toasted, and the screen closes only when success is true, so a wrong
 * old password leaves the form open for another try. A 401 goes to
 * ExpiredDialog.showExpiredDialog, and a failure with no HTTP reply shows a connection toast.
 */
package com.fenratix.posfinance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    EditText edtOldPassword, edtNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        edtOldPassword = findViewById(R.id.edtOldPassword);
        edtNewPassword = findViewById(R.id.edtNewPassword);
        Button btnChangePassword = findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(edtOldPassword.getText().toString(), edtNewPassword.getText().toString());
            }
        });
    }

    private void changePassword(String oldPassword, String newPassword) {
        // Read once, when the request is built, and captured as final for getHeaders; an empty
        // string is sent when no sign-in has stored a token.
        final String token = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE).getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            obj.put("old_password", oldPassword);
            obj.put("new_password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                Config.URL + "mobile/v1/user/change-password", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("ChangePassword", "onResponse: " + response);
                try {
                    // The toast comes before the success check, so a reply without msg throws here
                    // and the screen stays open even on success.
                    Toast.makeText(ChangePasswordActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (response.getBoolean("success")) finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Among HTTP error statuses only 401 is acted on; any other status is dropped
                // without feedback, while a null networkResponse (no reply reached the app) gets
                // the connection toast.
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 401) {
                        ExpiredDialog ed = new ExpiredDialog();
                        ed.showExpiredDialog(ChangePasswordActivity.this, ChangePasswordActivity.this);
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this, "Connect fail", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The raw token goes into the header with no scheme prefix.
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }
}
