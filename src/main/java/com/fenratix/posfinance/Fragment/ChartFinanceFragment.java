/*
 * Shows the current month's income as a bar chart. onCreateView binds the views, titles the screen
 * with the month and year, and posts one request for the month. When the reply arrives and the
 * fragment is still attached, each day's row becomes a DayIncome, the month totals fill three
 * labels, and drawChart rebuilds one column per day. Every bar is scaled against the month's
 * single largest amount or expense. A 401 goes to ExpiredDialog and a failure with no reply shows
 * a connection toast.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.text.format.DateFormat;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.Model.DayIncome;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFinanceFragment extends Fragment {
    private static final int CHART_HEIGHT = 160; // dp of the largest bar
    LinearLayout chartBars;
    CustomTextView title, txtMonthAmount, txtMonthExpense, txtMonthProfit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chart_finance, container, false);
        chartBars = rootView.findViewById(R.id.chartBars);
        title = rootView.findViewById(R.id.txtMonthInYear);
        txtMonthAmount = rootView.findViewById(R.id.txtMonthAmount);
        txtMonthExpense = rootView.findViewById(R.id.txtMonthExpense);
        txtMonthProfit = rootView.findViewById(R.id.txtMonthProfit);
        FrameLayout btnOpenMenu = rootView.findViewById(R.id.btnOpenMenu);
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.drawer.openDrawer(GravityCompat.START);
            }
        });
        GregorianCalendar month = (GregorianCalendar) GregorianCalendar.getInstance();
        title.setText(DateFormat.format("MMMM yyyy", month));
        // The request is only queued here; the chart and totals stay empty until the reply
        // arrives.
        incomeMonth(month);
        return rootView;
    }

    private void incomeMonth(GregorianCalendar gCal) {
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            // Sends the current day in MM-dd-yyyy form rather than the first of the month.
            obj.put("dateIncome", DateFormat.format("MM-dd-yyyy", gCal));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                Config.URL + "mobile/v1/worker/income-month", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply can arrive after the fragment is detached; without this check
                // drawChart would build views with a null context and call getResources on a
                // fragment with no host.
                if (getActivity() == null) return;
                Log.d("ChartFinance", "onResponse: " + response.toString());
                try {
                    if (response.getBoolean("success")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        List<DayIncome> dayIncomeList = new ArrayList<>();
                        JSONArray jsonArray = dataObject.getJSONArray("detail");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            // amount and expense arrive as strings and are parsed to float;
                            // date_order is kept as text for the day label.
                            dayIncomeList.add(new DayIncome(Float.parseFloat(jsonObject.getString("amount")),
                                    Float.parseFloat(jsonObject.getString("expense")), jsonObject.getString("date_order")));
                        }
                        // Float's own text form is used, so "1250" shows as $1250.0 and "12.5" as
                        // $12.5, with no grouping or rounding to cents.
                        txtMonthAmount.setText("$" + Float.parseFloat(dataObject.getString("amount")));
                        txtMonthExpense.setText("$" + Float.parseFloat(dataObject.getString("expense")));
                        txtMonthProfit.setText("$" + Float.parseFloat(dataObject.getString("profit")));
                        drawChart(dayIncomeList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detached-fragment guard as in onResponse.
                if (getActivity() == null) return;
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    // Other HTTP statuses are dropped silently; only a failure with no reply gets
                    // the toast.
                    if (networkResponse.statusCode == 401) {
                        ExpiredDialog ed = new ExpiredDialog();
                        ed.showExpiredDialog(getActivity(), getActivity());
                    }
                } else
                    Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Initial timeout of 0 ms with Volley's default retries and backoff, as in the other
        // screens.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    // one column a day: the amount bar, the expense bar, the day of the month
    private void drawChart(List<DayIncome> list) {
        // Clears the previous chart so a later reply does not add a second set of columns.
        chartBars.removeAllViews();
        float max = 0;
        // max covers both series so amount and expense bars share one scale; with an empty list it
        // stays 0.
        for (DayIncome dayIncome : list) {
            max = Math.max(max, Math.max(dayIncome.getAmount(), dayIncome.getExpense()));
        }
        float density = getResources().getDisplayMetrics().density;
        for (DayIncome dayIncome : list) {
            LinearLayout bars = new LinearLayout(getActivity());
            // Bars sit at the bottom of their fixed-height box, so they rise from a common
            // baseline.
            bars.setGravity(Gravity.BOTTOM);
            bars.addView(bar(dayIncome.getAmount(), max, R.color.amountBar, density));
            bars.addView(bar(dayIncome.getExpense(), max, R.color.expenseBar, density));
            TextView day = new TextView(getActivity());
            // Takes the third '-' separated part of date_order, which for a year-month-day value
            // is the day, keeping any leading zero as in 07.
            day.setText(dayIncome.getDate().split("-")[2]);
            day.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout column = new LinearLayout(getActivity());
            column.setOrientation(LinearLayout.VERTICAL);
            // Every column's bar area is exactly CHART_HEIGHT dp high, so the tallest bar fills it
            // and the day labels line up across columns.
            column.addView(bars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    Math.round(CHART_HEIGHT * density)));
            column.addView(day, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            chartBars.addView(column);
        }
    }

    private View bar(float value, float max, int color, float density) {
        View bar = new View(getActivity());
        bar.setBackgroundColor(getResources().getColor(color));
        // Pixel height is value/max of CHART_HEIGHT dp: with max 200, value 50 and density 2 it is
        // round(0.25 × 160 × 2) = 80 px. A max of 0 (no days, or all zero) gives height 0 instead
        // of dividing by zero.
        int height = max > 0 ? Math.round(value / max * CHART_HEIGHT * density) : 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(10 * density), height);
        // Margins are raw pixels, not scaled by density, unlike the 10 dp width.
        params.setMargins(1, 0, 1, 0);
        bar.setLayoutParams(params);
        return bar;
    }
}
