/*
 * Shows a worker's monthly income, expense and profit in a swipeable calendar pager and loads
 * months from the server as needed. onCreateView wires the views and then requests data around the
 * current month. incomeMonth posts a date, turns each returned month into a MonthIncome and
 * appends it to lstMonthIncome. It then sorts that list by date and rebuilds the pager adapter
 * from those dates. Swiping to the first or last page asks for more months past that edge, so the
 * list grows in both directions. A page index reads both lstMonth and lstMonthIncome, so the two
 * lists must stay the same length and order.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Adapter.CalendarPagerAdapter;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.Interface.IncomeMonthCallBack;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.Model.DayIncome;
import com.fenratix.posfinance.Model.MonthIncome;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeMonthFragment extends Fragment {
    ViewPager calendarPager;
    CalendarPagerAdapter adapter;
    /**
     * Holds placeholder months until the first successful response. After that it is rebuilt from
     * lstMonthIncome, so that page i shows the date of lstMonthIncome entry i.
     */
    List<GregorianCalendar> lstMonth = new ArrayList<>();
    /**
     * Holds every month received so far, sorted by date after each response. Responses only append
     * to it and nothing here removes entries.
     */
    List<MonthIncome> lstMonthIncome = new ArrayList<>();
    GregorianCalendar month;
    CustomTextView title, txtMonthAmount, txtMonthExpense, txtMonthProfit;
    ImageButton navigation;
    /**
     * Static and assigned from outside. It must be set before the navigation button is tapped,
     * because the click calls it directly.
     */
    public static IncomeMonthCallBack callBack;
    /**
     * Index of the most recently selected page, written by onPageSelected.
     */
    int pagePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.income_month, container, false);
        calendarPager = rootView.findViewById(R.id.viewPage_calendar);
        title = rootView.findViewById(R.id.txtMonthInYear);


        month = (GregorianCalendar) GregorianCalendar.getInstance();

        txtMonthAmount = rootView.findViewById(R.id.txtMonthAmount);
        txtMonthExpense = rootView.findViewById(R.id.txtMonthExpense);
        txtMonthProfit = rootView.findViewById(R.id.txtMonthProfit);
        title.setText(DateFormat.format("MMMM yyyy", month));
        navigation = rootView.findViewById(R.id.navigation1);

        // Seeds the current month and the next three. GregorianCalendar is lenient, so a month
        // past December rolls into the next year; for example, November plus 2 gives January.
        for (int i = 0; i < 4; i++) {
            GregorianCalendar m = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + i, month.get(Calendar.DAY_OF_MONTH));
            lstMonth.add(m);
        }

        final boolean[] isPageSelected = {false};
        calendarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pagePosition = position;
                Log.d("MonthIncomeeeeeeeeee", "onPageSelected: " + pagePosition);
                // The page index reads straight into lstMonthIncome. This works because the
                // adapter was built from dates taken from that same sorted list.
                title.setText(DateFormat.format("MMMM yyyy", lstMonthIncome.get(position).date()));
                txtMonthAmount.setText("$" + lstMonthIncome.get(position).getAmount());
                txtMonthExpense.setText("$" + lstMonthIncome.get(position).getExpense());
                txtMonthProfit.setText("$" + lstMonthIncome.get(position).getProfit());

                // Reaching the first page asks for earlier months, using a date two months before
                // the first loaded month. For example, March gives January, and January gives
                // November of the previous year. Once the reply is merged and sorted, the pager is
                // set to index 3.
                if (position == 0) {
                    isPageSelected[0] = true;
                    GregorianCalendar m = new GregorianCalendar(lstMonthIncome.get(0).date().get(Calendar.YEAR), lstMonthIncome.get(0).date().get(Calendar.MONTH) - 2, lstMonthIncome.get(0).date().get(Calendar.DAY_OF_MONTH));
                    incomeMonth(m, 3);
                }
                // Reaching the last page asks for the month two after the last loaded one, and the
                // pager stays at the current index once the reply is merged.
                if (position == lstMonthIncome.size() - 1) {
                    GregorianCalendar m = new GregorianCalendar(lstMonthIncome.get(lstMonthIncome.size() - 1).date().get(Calendar.YEAR), lstMonthIncome.get(lstMonthIncome.size() - 1).date().get(Calendar.MONTH) + 2, lstMonthIncome.get(lstMonthIncome.size() - 1).date().get(Calendar.DAY_OF_MONTH));
                    incomeMonth(m, position);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (pagePosition == 0) {
                    }
                }

            }
        });
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.onClick();
            }
        });
        openMenu(rootView);
        // The first load uses the current date and selects index 1 once the response arrives.
        GregorianCalendar gCal = (GregorianCalendar) GregorianCalendar.getInstance();
        incomeMonth(gCal, 1);
        return rootView;
    }

    private void openMenu(View view) {
        ImageButton btnOpenMenu = view.findViewById(R.id.btnOpenMenu);
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.drawer.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Posts gCal as dateIncome, merges the returned months into lstMonthIncome and selects page
     * position. position is read from the merged list without a bounds check, so it must be a
     * valid index once the reply has been merged.
     */
    private void incomeMonth(GregorianCalendar gCal, final int position) {
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        // Token saved at login. If none is stored, an empty string is sent.
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            // Only month, day and year are sent; the time of day is dropped.
            obj.put("dateIncome", DateFormat.format("MM-dd-yyyy", gCal));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, Config.URL + "mobile/v1/worker/income-month", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The fragment may be detached by the time the reply arrives. Returning
                        // early avoids building an adapter and writing views with no activity.
                        if (getActivity() == null) return;
                        Log.d("MonthIncome", "onResponse: " + response.toString());
                        try {
                            boolean success = response.getBoolean("success");

                            if (success) {

                                JSONArray dataArray = response.getJSONArray("data");


                                for (int i = 0; i < dataArray.length(); i++) {

                                    JSONObject dataObject = (JSONObject) dataArray.get(i);
                                    // The server numbers months from 1 but Calendar numbers them
                                    // from 0, so "3" becomes index 2 (March).
                                    int monthIndex = Integer.parseInt(dataObject.getString("month")) - 1;
                                    int year = Integer.parseInt(dataObject.getString("year"));
                                    Log.d("MonthIncome", "onResponse: Month" + monthIndex);
                                    // Each month is pinned to its first day, so sorting and the
                                    // title depend only on year and month.
                                    GregorianCalendar gregorianCalendar = new GregorianCalendar(year, monthIndex, 1);
                                    List<DayIncome> dayIncomeList = new ArrayList<>();
                                    // Totals arrive as strings and are parsed to float before they
                                    // are stored.
                                    float monthAmount = Float.parseFloat(dataObject.getString("amount"));
                                    float monthExpense = Float.parseFloat(dataObject.getString("expense"));
                                    float monthProfit = Float.parseFloat(dataObject.getString("profit"));
                                    // Per-day rows for this month, kept in server order as
                                    // DayIncome objects.
                                    JSONArray jsonArray = dataObject.getJSONArray("data");
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject jsonObject = (JSONObject) jsonArray.get(j);
                                        String date = jsonObject.getString("date_order");
                                        float amount = Float.parseFloat(jsonObject.getString("amount"));
                                        float expense = Float.parseFloat(jsonObject.getString("expense"));
                                        DayIncome dayIncome = new DayIncome(amount, expense, date);
                                        dayIncomeList.add(dayIncome);
                                    }
                                    MonthIncome monthIncome = new MonthIncome(gregorianCalendar, dayIncomeList, monthAmount, monthExpense, monthProfit);
                                    monthIncome.setMonth(monthIndex);
                                    monthIncome.setYear(year);
                                    lstMonthIncome.add(monthIncome);

                                }
                                // Sorts oldest first so page indexes run forward in time, whatever
                                // order the server used.
                                Collections.sort(lstMonthIncome, new Comparator<MonthIncome>() {
                                    @Override
                                    public int compare(MonthIncome o1, MonthIncome o2) {
                                        return o1.date().compareTo(o2.date());
                                    }
                                });
                                // Rebuilt from scratch so that the adapter's dates match
                                // lstMonthIncome one to one.
                                lstMonth.clear();
                                for (MonthIncome monthIncome : lstMonthIncome) lstMonth.add(monthIncome.date());
                                // A new adapter is created on every response instead of updating
                                // the old one, so all pages are redrawn.
                                adapter = new CalendarPagerAdapter(getActivity(), lstMonth);
                                calendarPager.setAdapter(adapter);
                                // Passing false jumps to the page without a scroll animation.
                                calendarPager.setCurrentItem(position, false);
                                // Totals are shown with a dollar prefix and Java's float text; for
                                // example, 1200.0f shows as $1200.0.
                                txtMonthAmount.setText("$" + lstMonthIncome.get(position).getAmount());
                                txtMonthExpense.setText("$" + lstMonthIncome.get(position).getExpense());
                                txtMonthProfit.setText("$" + lstMonthIncome.get(position).getProfit());

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;

                NetworkResponse networkResponse = error.networkResponse;
                // Only 401 is handled, by showing the expired-session dialog. Other failures leave
                // the loaded pages as they are.
                if (networkResponse != null && networkResponse.statusCode == 401) {
                    ExpiredDialog ed = new ExpiredDialog();
                    ed.showExpiredDialog(getActivity(), getActivity());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The stored token is sent unchanged as the Authorization header value.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Uses a zero initial timeout with Volley's default retry count and backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared request queue. Volley delivers the callbacks later on the main
        // thread.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

    }
}
