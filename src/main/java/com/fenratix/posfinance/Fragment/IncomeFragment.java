/*
 * Shows a worker's income in two panes that the navigation frame toggles between: a weekly pager
 * of thirteen Monday-starting weeks, with an order list under it, and a monthly calendar pager of
 * twelve months. onCreateView builds the date lists that back both pagers, and selecting a page
 * sends Volley POST requests carrying the stored login token. Their responses refill the shared
 * lists lstCus and lstDayIncome, or a MonthIncome, and rebind the grid of the page found by its
 * "itemView" tag. A week page fetches both per-order services and per-day totals, while a month
 * page fetches daily and monthly totals. The progress bar is shown on the first switch to the
 * month pane and is hidden by a later response, a watcher thread or an error.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Adapter.CalendarAdapter;
import com.fenratix.posfinance.Adapter.CalendarPagerAdapter;
import com.fenratix.posfinance.Adapter.CalendarWeekAdapter;
import com.fenratix.posfinance.Adapter.IncomeAdapter;
import com.fenratix.posfinance.Adapter.IncomePagerAdapter;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.Interface.IncomeCallback;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.Model.Customer;
import com.fenratix.posfinance.Model.DayIncome;
import com.fenratix.posfinance.Model.MonthIncome;
import com.fenratix.posfinance.Model.Service;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeFragment extends Fragment {
    /**
     * Bound to a new IncomeAdapter over lstCus after each income-order-week response.
     */
    ListView lvIncome;
    /**
     * Customers of the selected week; each response clears it before refilling, so results from
     * earlier weeks do not pile up.
     */
    List<Customer> lstCus = new ArrayList<>();
    FrameLayout navigation;
    /**
     * Pages are week indexes into lstDay, and each page view is later located by the tag
     * "itemView" plus its position.
     */
    ViewPager vpWeek;
    /**
     * The click handler on navigation chooses the direction of the toggle by whether incomeWeek is
     * visible.
     */
    LinearLayout incomeWeek,incomeMonth;
    CalendarPagerAdapter calendarPagerAdapter;
    CustomTextView title;
    CustomTextView txtWeekIncome;
    CustomTextView txtMonthAmount, txtMonthExpense, txtMonthProfit;
    // khai bao calendar + chart
    List<GregorianCalendar> lstDay = new ArrayList<>();
    /**
     * The date at view creation; the week list is built around it.
     */
    GregorianCalendar day;
    ViewPager calendarPager;
    /**
     * Shared by every income-week response, which clears and refills it; the same list object is
     * given to IncomePagerAdapter and to each CalendarWeekAdapter.
     */
    List<DayIncome> lstDayIncome = new ArrayList<>();
    /**
     * Twelve first-of-month calendars, oldest first, so the last index is the current month.
     */
    List<GregorianCalendar> lstMonth = new ArrayList<>();
    List<MonthIncome> lstMonthIncome = new ArrayList<>();
    /**
     * The date at view creation; the title starts from it and lstMonth counts back from its month.
     */
    GregorianCalendar month;
    int pagePosition;
    FrameLayout btnOpenMenu;
    public static IncomeCallback callback;
    ProgressBar incomeProgress;
    /**
     * True until the first switch to the month pane; only that switch shows the progress bar and
     * uses the worker threads.
     */
    boolean isFirstLoad = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_income, container, false);
        lvIncome = rootView.findViewById(R.id.lstIncome);
        navigation = rootView.findViewById(R.id.navigation1);
        vpWeek = rootView.findViewById(R.id.vpIncome);
        txtWeekIncome = rootView.findViewById(R.id.txtWeekIncome);
        day = (GregorianCalendar) GregorianCalendar.getInstance();
        btnOpenMenu = rootView.findViewById(R.id.btnOpenMenu);

        // calendar

        calendarPager = rootView.findViewById(R.id.viewPage_calendar);
        title = rootView.findViewById(R.id.txtMonthInYear);
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        txtMonthAmount = rootView.findViewById(R.id.txtMonthAmount);
        txtMonthExpense = rootView.findViewById(R.id.txtMonthExpense);
        txtMonthProfit = rootView.findViewById(R.id.txtMonthProfit);
        incomeWeek = rootView.findViewById(R.id.incomeWeek);
        incomeMonth = rootView.findViewById(R.id.incomeMonth);
        incomeProgress = rootView.findViewById(R.id.incomeProgressBar);

        //Button show navigation left
        title.setText(DateFormat.format("MMMM yyyy", month));
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the activity's drawer, held in a static field of MainActivity, from the
                // start edge.
                MainActivity.drawer.openDrawer(GravityCompat.START);
            }
        });

        //Lay ngay dau tuan
        GregorianCalendar firstDayInWeek;
        // Offset of today from Monday, for example 3 on a Thursday, 6 on a Sunday.
        int dayInWeek = getFirstDay(day);
        Log.d("Income", "onCreateView: " + dayInWeek);
        // Steps back to this week's Monday. GregorianCalendar is lenient, so a day field of zero
        // or below rolls into the previous month; on the 2nd, a Wednesday, the offset 2 gives day
        // 0, the last day of the previous month.
        firstDayInWeek = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), (day.get(Calendar.DATE) - dayInWeek));
        // Tao danh sach ngay trong quanh ngay thu 2 hien tai
        for (int i = 0; i < 7; i++) {
            // Adds the current Monday and the six Mondays after it (offsets 0, 7, ... 42 days);
            // overflowing day fields roll into later months.
            GregorianCalendar dayCal = new GregorianCalendar(firstDayInWeek.get(Calendar.YEAR), firstDayInWeek.get(Calendar.MONTH), firstDayInWeek.get(Calendar.DATE) + i * 7);
            lstDay.add(dayCal);
        }
        // Each earlier Monday is inserted at index 0, so after i = 0 (7 days back) comes i = 1 (14
        // days back) in front of it, and the list ends up oldest first with the current week at
        // index 6.
        for (int i = 0; i < 6; i++) {
            GregorianCalendar dayCal = new GregorianCalendar(firstDayInWeek.get(Calendar.YEAR), firstDayInWeek.get(Calendar.MONTH), firstDayInWeek.get(Calendar.DATE) - ((1 + i) * 7));
            lstDay.add(0, dayCal);
        }

        //Khoi tao adapter
        IncomePagerAdapter adapter = new IncomePagerAdapter(getActivity(), lstDay, lstDayIncome);
        //do data vao list view
        vpWeek.setAdapter(adapter);
        // Opens on index 6, the current week, without animation.
        vpWeek.setCurrentItem(6, false);


        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Week pane showing means the tap switches to the month pane; otherwise it
                // switches back.
                if (incomeWeek.getVisibility() == View.VISIBLE) {
                    // After the first switch the panes are swapped directly on the UI thread.
                    if (isFirstLoad == false) {
                        incomeMonth.setVisibility(View.VISIBLE);
                        incomeWeek.setVisibility(View.GONE);
                        txtWeekIncome.setVisibility(View.GONE);
                    } else {
                        // Cleared first so this branch runs once; the progress bar is shown before
                        // any swap.
                        isFirstLoad = false;
                        incomeProgress.setVisibility(View.VISIBLE);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // View changes must run on the main thread, so the worker thread
                                // posts the swap back through the activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        incomeMonth.setVisibility(View.VISIBLE);
                                        incomeWeek.setVisibility(View.GONE);
                                        txtWeekIncome.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                        thread.start();
                        // A second thread watches the week container and hides the progress bar
                        // once it stops reporting VISIBLE.
                        Thread thread2 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // wait until the week view has been hidden
                                while (incomeWeek.getVisibility() == View.VISIBLE) {

                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        incomeProgress.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                        thread2.start();
                    }
                } else {
                    // Returning to the week pane sends no request; the week data already loaded
                    // stays in place.
                    incomeMonth.setVisibility(View.GONE);
                    incomeWeek.setVisibility(View.VISIBLE);
                    txtWeekIncome.setVisibility(View.VISIBLE);

                }
            }
        });
        // Loads the list and the day grid for the current week (index 6) when the view is created.
        getListCusDatePeriod(lstDay.get(6));
        getIncomeWeek(lstDay.get(6), 6);
        vpWeek.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selected week refetches both the order list and the day totals for that
                // Monday.
                getListCusDatePeriod(lstDay.get(position));
                getIncomeWeek(lstDay.get(position), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        //Khoi tao calendar
        for (int i = 0; i < 12; i++) {
            // A negative month is normalised by the lenient calendar, so in March (month 2) i = 5
            // gives month -3, which is October of the year before; inserting at index 0 leaves the
            // list oldest first.
            GregorianCalendar monthCal = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH) - i, 1);
            lstMonth.add(0, monthCal);
        }


        calendarPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("MonthIncomeeeeeeeeee", "onPageSelected: " + position);
                // The title follows the selected month before its data is requested.
                title.setText(DateFormat.format("MMMM yyyy", lstMonth.get(position)));
                incomeMonth(lstMonth.get(position), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (pagePosition == 0) {


                    }
                }
            }
        });


        //khoi tao Adapter
        calendarPagerAdapter = new CalendarPagerAdapter(getActivity(), lstMonth);
        //do du lieu vao layout
        calendarPager.setAdapter(calendarPagerAdapter);
        // Starts on the last page, the current month. The page listener is registered before the
        // adapter and starting page are set.
        calendarPager.setCurrentItem(lstMonth.size() - 1, false);
        return rootView;
    }

    /**
     * Requests the orders of the seven-day range starting at gCal, shows that range as the label,
     * and refills lstCus and the list view from the response.
     */
    private void getListCusDatePeriod(GregorianCalendar gCal) {
        final SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        // With no stored token an empty string is sent as the Authorization header.
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        final JSONObject obj = new JSONObject();
        try {
            obj.put("fromDate", DateFormat.format("MM-dd-yyyy", gCal));
            // The end is six days after the start, so a Monday start covers Monday to Sunday; a
            // start on the 29th of a 31-day month gives day 35, normalised to the 4th of the next
            // month.
            GregorianCalendar toCal = new GregorianCalendar(gCal.get(Calendar.YEAR), gCal.get(Calendar.MONTH), gCal.get(Calendar.DATE) + 6);
            obj.put("toDate", DateFormat.format("MM-dd-yyyy", toCal));
            // The label uses slashes while the request body uses dashes, both month first.
            txtWeekIncome.setText(DateFormat.format("MM/dd/yyyy", gCal) + "-" + DateFormat.format("MM/dd/yyyy", toCal));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Config.URL + "mobile/v1/order/income-order-week", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive after the fragment has left its activity;
                        // returning here avoids touching views or creating an adapter without a
                        // context.
                        if (getActivity() == null) return;
                        // largeLog splits the text, since a week's orders can exceed one log
                        // entry.
                        largeLog("Income", "onResponse: ListCusDatePeriod: " + response.toString());
                        try {
                            // Cleared inside the try so a parse failure partway leaves only the
                            // orders parsed so far.
                            lstCus.clear();
                            // Lay list cus truyen vao lstCus
                            JSONArray dataArray = response.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObject = (JSONObject) dataArray.get(i);
                                //lay ID nguoi lam
                                int cusId = Integer.parseInt(dataObject.getString("order_customer_id"));
                                String cusName = dataObject.getString("order_bill");
                                //Lay service
                                List<Service> serviceList = new ArrayList<>();
                                JSONArray orderDetailArray = dataObject.getJSONArray("lstOrderDetail");
                                for (int j = 0; j < orderDetailArray.length(); j++) {
                                    JSONObject orderDetailObject = (JSONObject) orderDetailArray.get(j);
                                    // Services built here always get id 0.
                                    int id = 0;
                                    String serviceName;
                                    // Items with a JSON null service name are package items, so
                                    // the package detail name is shown instead.
                                    if (orderDetailObject.get("service_name") == JSONObject.NULL) {
                                        serviceName = orderDetailObject.getString("packagedetail_name");
                                    } else {
                                        serviceName = orderDetailObject.getString("service_name");
                                    }
                                    String price = orderDetailObject.getString("orderdetail_price");
                                    Service service = new Service(id, serviceName, price);
                                    // Read with get().toString() so the salary is accepted whether
                                    // the server sends a number or a string.
                                    service.setSalary(orderDetailObject.get("salary").toString());
                                    service.setTip(orderDetailObject.getString("tip"));
                                    service.setDate(orderDetailObject.getString("datetime"));
                                    serviceList.add(service);
                                }
                                // Remaining customer fields are filled with an empty string and 0.
                                Customer customer = new Customer(cusId, cusName, serviceList, "", 0);
                                lstCus.add(customer);
                            }
                            //Them lstCus vao adapter
                            IncomeAdapter adapter = new IncomeAdapter(getActivity(), lstCus, false);
                            //Do du lieu vao ListView
                            lvIncome.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // A 401 status shows the expired-session dialog, other HTTP statuses are
                        // ignored, and a failure with no response at all, such as no connection,
                        // shows a toast.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            if (networkResponse.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        } else Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is sent as it is stored, with no scheme prefix.
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Zero initial timeout with Volley's default retry count; since the backoff multiplies the
        // current timeout, any retry's timeout stays at zero too.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Added to the app-wide queue from MySingleton; Volley delivers the listeners on the main
        // thread.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Requests per-day totals for the seven days starting at gCal and binds them to the day grid
     * of the week page at position.
     */
    private void getIncomeWeek(GregorianCalendar gCal, final int position) {
        final SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        final JSONObject obj = new JSONObject();
        try {
            obj.put("fromDate", DateFormat.format("MM-dd-yyyy", gCal));
            // Same Monday-to-Sunday range as getListCusDatePeriod, so the list and the grid
            // describe one week.
            GregorianCalendar toCal = new GregorianCalendar(gCal.get(Calendar.YEAR), gCal.get(Calendar.MONTH), gCal.get(Calendar.DATE) + 6);
            obj.put("toDate", DateFormat.format("MM-dd-yyyy", toCal));
            Log.d("Incomeeee", "getIncomeWeek: " + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Config.URL + "mobile/v1/customer/income-week", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Incomeeee", "getIncomeWeek: " + response.toString());
                        try {
                            // Cleared before the success flag is read, so a response with success
                            // false empties the shared list without rebinding any grid.
                            lstDayIncome.clear();
                            boolean success = response.getBoolean("success");
                            if (success) {
                                JSONArray dataArray = response.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    //lay gia tri
                                    JSONObject dataObject = (JSONObject) dataArray.get(i);
                                    // Amounts arrive as strings and are parsed to float.
                                    float amount = Float.parseFloat(dataObject.getString("amount"));
                                    float expense = Float.parseFloat(dataObject.getString("expense"));
                                    String date = dataObject.getString("date_order");
                                    //them gia tri
                                    DayIncome dayIncome = new DayIncome(amount, expense, date);
                                    lstDayIncome.add(dayIncome);

                                }
                                // The page is found by a tag built from the position, for example
                                // "itemView6" for the current week.
                                View itemView = vpWeek.findViewWithTag("itemView" + position);
                                if (itemView == null) return; // that week's page is gone
                                GridView gridView = itemView.findViewById(R.id.grid_week);
                                // The grid gets the Monday of that page and the shared day list,
                                // which is cleared again by the next response.
                                CalendarWeekAdapter adapter = new CalendarWeekAdapter(getActivity(), lstDay.get(position), lstDayIncome);
                                gridView.setAdapter(adapter);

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
                        if (networkResponse != null) {
                            if (networkResponse.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        } else
                            Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                        // Errors also hide the progress bar, so a failed fetch does not leave it
                        // spinning.
                        incomeProgress.setVisibility(View.GONE);
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Requests one month's totals and daily figures for the first day of gCal and fills the
     * calendar grid of the month page at position plus the three total labels.
     */
    private void incomeMonth(GregorianCalendar gCal, final int position) {
        final SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        final JSONObject obj = new JSONObject();
        try {
            // lstMonth entries are first-of-month dates, so the server receives the first day of
            // the selected month.
            obj.put("dateIncome", DateFormat.format("MM-dd-yyyy", gCal));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Config.URL + "mobile/v1/worker/income-month", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("MonthIncome", "onResponse: " + response.toString());
                        try {
                            boolean success = response.getBoolean("success");
                            if (success) {
                                JSONObject dataObject = response.getJSONObject("data");
                                // The server month is 1-based while Calendar months are 0-based,
                                // so "3" becomes 2, March.
                                int month = Integer.parseInt(dataObject.getString("month")) - 1;
                                int year = Integer.parseInt(dataObject.getString("year"));
                                Log.d("MonthIncome", "onResponse: Month" + month);
                                // Month and year come from the response rather than the request.
                                GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, 1);
                                List<DayIncome> dayIncomeList = new ArrayList<>();

                                //Set tien total cho mon
                                float monthAmount = Float.parseFloat(dataObject.getString("amount"));
                                float monthExpense = Float.parseFloat(dataObject.getString("expense"));
                                float monthProfit = Float.parseFloat(dataObject.getString("profit"));
                                //Set tien tung ngay
                                JSONArray jsonArray = dataObject.getJSONArray("detail");
                                // Each detail entry becomes one DayIncome, in the order the server
                                // sends them.
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(j);
                                    String date = jsonObject.getString("date_order");
                                    float amount = Float.parseFloat(jsonObject.getString("amount"));
                                    float expense = Float.parseFloat(jsonObject.getString("expense"));
                                    DayIncome dayIncome = new DayIncome(amount, expense, date);
                                    dayIncomeList.add(dayIncome);
                                }
                                MonthIncome monthIncome = new MonthIncome(gregorianCalendar, dayIncomeList, monthAmount, monthExpense, monthProfit);
                                monthIncome.setMonth(month);
                                monthIncome.setYear(year);
                                View itemView = calendarPager.findViewWithTag("itemView" + position);
                                if (itemView == null) return; // that month's page is gone
                                GridView gridView = itemView.findViewById(R.id.gridCalendar);
                                // The grid is laid out from lstMonth at this position, not from
                                // the month in the response, with the daily figures from
                                // monthIncome.
                                CalendarAdapter calendarAdapter = new CalendarAdapter(getActivity(), lstMonth.get(position), monthIncome.getList());
                                gridView.setAdapter(calendarAdapter);
                                // Totals print with Float's default text, so 1250.5 shows as
                                // "$1250.5" and whole numbers keep ".0".
                                txtMonthAmount.setText("$" + monthAmount);
                                txtMonthExpense.setText("$" + monthExpense);
                                txtMonthProfit.setText("$" + monthProfit);
                                // Hides the bar shown on the first switch to the month pane.
                                incomeProgress.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        // Same handling as the other requests: 401 shows the expired dialog, no
                        // response shows a toast.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            if (networkResponse.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        } else
                            Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                    }
                }) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    //Lay thu 2 in moi tuan tra ve int
    public int getFirstDay(GregorianCalendar gCal) {
        // Returns the offset of gCal's weekday from Monday, 0 to 6. The -1 start is replaced in
        // every case, as DAY_OF_WEEK always holds one of the seven constants.
        int position = -1;
        switch (gCal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                // Sunday counts as the last day of the week, so a Sunday belongs to the week that
                // began six days earlier.
                position = 6;
                break;
            case Calendar.MONDAY:
                position = 0;
                break;
            case Calendar.TUESDAY:
                position = 1;
                break;
            case Calendar.WEDNESDAY:
                position = 2;
                break;
            case Calendar.THURSDAY:
                position = 3;
                break;
            case Calendar.FRIDAY:
                position = 4;
                break;
            case Calendar.SATURDAY:
                position = 5;
                break;
        }
        return position;
    }

    /**
     * Writes long text to the debug log in pieces of at most 4000 characters each.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            // Recurses on the rest, so 9500 characters log as 4000, 4000 and 1500 in order.
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }


}
