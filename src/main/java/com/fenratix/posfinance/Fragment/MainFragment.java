/*
 * A dashboard with income and order shortcuts plus badges counting booking and welcome entries.
 * onCreateView finds the views, applies fonts, routes each shortcut tap to the static
 * DashBoardCallBack and calls getListOrder with the current time. getListOrder posts that time to
 * the customer-booking endpoint. From the reply it counts bookings with status 2 and all welcome
 * entries, and shows a badge for each count above zero. The getters and setters let outside code
 * read the counts and reach the badge views.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.FontCache;
import com.fenratix.posfinance.Interface.DashBoardCallBack;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;
import com.fenratix.posfinance.SetFontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    TextView txtLogo, txtIncome, txtOrder;
    LinearLayout btnIncome, btnOrder, btnWelcome, btnBooking;
    CustomTextView txtCountBooking, txtCountWelcome;
    /**
     * Recomputed from zero on each successful reply. The setters change only these numbers, not
     * the badge text.
     */
    int countBooking = 0, countWelcome = 0;
    FrameLayout btnOpenMenu;
    /**
     * Static and assigned from outside. Each of the four shortcut taps calls it, so it must be set
     * before the user can tap them.
     */
    public static DashBoardCallBack callBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        btnOpenMenu = rootView.findViewById(R.id.btnOpenMenu);
        txtLogo = rootView.findViewById(R.id.txtLogo);
        txtIncome = rootView.findViewById(R.id.txtIncome);
        txtOrder = rootView.findViewById(R.id.txtOrder);
        btnIncome = rootView.findViewById(R.id.btnIncome);
        btnOrder = rootView.findViewById(R.id.btnOrder);
        btnWelcome = rootView.findViewById(R.id.btnWelcome);
        btnBooking = rootView.findViewById(R.id.btnBooking);
        txtCountBooking = rootView.findViewById(R.id.txtCountBooking);
        txtCountWelcome = rootView.findViewById(R.id.txtCountWelcome);


        List<TextView> lstTx = new ArrayList<>();
        lstTx.add(txtIncome);
        lstTx.add(txtOrder);
        SetFontTextView.setMultiTextView(getActivity(), lstTx, "Montserrat-Light.otf");
        // The logo uses its own typeface, fetched through FontCache by file name.
        Typeface font = FontCache.get("No. Seven Regular.otf", getActivity());
        txtLogo.setTypeface(font);

        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.drawer.openDrawer(Gravity.START);
            }
        });
        // Each shortcut button maps to exactly one callback method.
        configButton();
        // The request carries the current moment, which getListOrder trims to the minute.
        Date date = new Date();
        getListOrder(date);
        return rootView;
    }

    private void configButton() {
        btnIncome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClickIncome();
            }
        });
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClickOrder();
            }
        });
        btnWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClickWelcome();
            }
        });
        btnBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClickBooking();
            }
        });
    }

    /**
     * Sends date as a minute-precision timestamp and refreshes both counters and badges from the
     * reply.
     */
    private void getListOrder(Date date) {
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            // SimpleDateFormat here uses the device's default locale and time zone; for example,
            // half past nine in the morning ends in " 09:30".
            obj.put("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
            Log.d("Booking", "getListCusBooking: " + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, Config.URL + "mobile/v1/customer/list-customer-booking", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Booking", "onResponse: " + response.toString());

                        try {
                            // Both counters are reset before counting, so a second reply replaces
                            // the old totals instead of adding to them.
                            countBooking = 0;
                            countWelcome = 0;
                            JSONObject dataObject = response.getJSONObject("data");

                            JSONArray bookingArray = dataObject.getJSONArray("list_booking");
                            JSONArray welcomeArray = dataObject.getJSONArray("list_welcome");
                            for (int i = 0; i < bookingArray.length(); i++) {
                                // status arrives as a string, and only entries whose status parses
                                // to 2 are counted. For example, statuses "1", "2" and "2" give a
                                // count of 2.
                                if (Integer.parseInt(bookingArray.getJSONObject(i).getString("status")) == 2) {
                                    countBooking++;
                                }
                            }
                            // Every welcome entry counts, whatever its fields hold.
                            countWelcome = welcomeArray.length();
                            // Badges are only ever shown here, never hidden. A later zero count
                            // therefore leaves an already visible badge showing its old number.
                            if (countBooking > 0) {
                                txtCountBooking.setText(countBooking + "");
                                txtCountBooking.setVisibility(View.VISIBLE);
                            }
                            if (countWelcome > 0) {
                                txtCountWelcome.setText(countWelcome + "");
                                txtCountWelcome.setVisibility(View.VISIBLE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handling is skipped once the fragment has no activity, because both the dialog
                // and the toast need one.
                if (getActivity() == null) return;

                NetworkResponse networkResponse = error.networkResponse;
                // A null networkResponse means no HTTP reply arrived, which shows a toast. A reply
                // with any status other than 401 is ignored.
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 401) {
                        ExpiredDialog ed = new ExpiredDialog();
                        ed.showExpiredDialog(getActivity(), getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The stored token is sent unchanged as the Authorization header value, or an
                // empty string if none was saved.
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Uses a zero initial timeout with Volley's default retry count and backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Exposes the booking badge so outside code can change its text or visibility directly.
     */
    public CustomTextView getTxtCountBooking() {
        return txtCountBooking;
    }

    public int getCountBooking() {
        return countBooking;
    }

    /**
     * Changes only the stored count. The badge keeps its old text until it is updated through
     * getTxtCountBooking.
     */
    public void setCountBooking(int countBooking) {
        this.countBooking = countBooking;
    }

    public CustomTextView getTxtCountWelcome() {
        return txtCountWelcome;
    }

    public int getCountWelcome() {
        return countWelcome;
    }

    /**
     * Changes only the stored count. The welcome badge keeps its text until it is updated through
     * getTxtCountWelcome.
     */
    public void setCountWelcome(int countWelcome) {
        this.countWelcome = countWelcome;
    }
}
