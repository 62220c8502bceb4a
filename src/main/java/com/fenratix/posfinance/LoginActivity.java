/*
 * Signs a user in and opens MainActivity. onCreate first applies any saved language, then skips
 * the form and goes straight on when a token is already stored. Otherwise login posts the user
 * name and password and, on success, saves the token, nickname, avatar and license where the other
 * screens read them. The button is disabled while each request runs and enabled again on either
 * outcome.
 */
package com.fenratix.posfinance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText edtUserName, edtPassword;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout's text is inflated in the saved language.
        applyLanguage();
        // sign out empties the token: a saved one means the user is still signed in
        String token = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE).getString(Config.SHARE_PREF_TOKEN, "");
        if (!token.equals("")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        edtUserName = findViewById(R.id.edtUserName);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(edtUserName.getText().toString(), edtPassword.getText().toString());
            }
        });
    }

    //------------ the language MainActivity.setLocale saved -------///
    private void applyLanguage() {
        String lang = getSharedPreferences(Config.SHARE_PREF_LANG, MODE_PRIVATE).getString(Config.SHARE_PREF_LANG_CUR, "");
        // Empty means no language was ever chosen, and the device's locale is left in place.
        if (lang.equals("")) return;
        Locale locale = new Locale(lang);
        // Setting both the default locale and this activity's resource configuration makes later
        // resource lookups use the saved language.
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private void login(String userName, String password) {
        // Disabled before sending so a second tap cannot queue a second sign-in; both listeners
        // enable it again.
        btnLogin.setEnabled(false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", userName);
            obj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                Config.URL + "mobile/v1/login", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Login", "onResponse: " + response);
                // Re-enabled before parsing, so a malformed reply still leaves the button usable.
                btnLogin.setEnabled(true);
                try {
                    if (response.getBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");
                        SharedPreferences.Editor editor = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE).edit();
                        editor.putString(Config.SHARE_PREF_TOKEN, data.getString("token"));
                        editor.putString(Config.SHARE_PREF_NICKNAME, data.getString("nickname"));
                        editor.putString(Config.SHARE_PREF_IMAGE, data.getString("avatar"));
                        // All four fields are read before commit, so a reply missing any of them
                        // throws JSONException and nothing is saved or opened.
                        editor.putString(Config.SHARE_PREF_LICENSE, data.getString("license"));
                        // commit writes synchronously, so the MainActivity started next reads the
                        // new values.
                        editor.commit();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        // When success is false, the server's msg is shown and the form stays
                        // open.
                        Toast.makeText(LoginActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any error, including an HTTP error status, ends in the same connection toast;
                // there is no 401 branch here because this request sends no token.
                Log.d("Login", "onErrorResponse: " + error.getMessage());
                btnLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, "Connect fail", Toast.LENGTH_SHORT).show();
            }
        });
        // Same 0 ms initial timeout and default retry settings as the other requests.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }
}
