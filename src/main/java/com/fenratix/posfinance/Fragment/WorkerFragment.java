/*
 * Shows per-worker figures for a chosen date range in a list, fetched from the server. On view
 * creation it binds the adapter to the fragment's worker list and loads the current week, from
 * Monday until now. A popup under the navigation button reloads the list for the week, the month
 * to date or the year to date. Each load posts both dates with the stored login token; the reply
 * handler refills the same list in place and notifies the adapter, and the reply and error
 * handlers hide the progress bar shown at the start of the request.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Adapter.WorkerAdapter;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.Model.Worker;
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

public class WorkerFragment extends Fragment {
    ListView lvWorker;
    /**
     * Backing list owned by this fragment and handed to the adapter; each load clears and refills
     * this same instance, so assigning a new list here would leave the adapter showing the old
     * rows.
     */
    List<Worker> lstWorker = new ArrayList<>();
    WorkerAdapter adapter;
    FrameLayout navigation;
    ProgressBar workerProgress;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_worker, container, false);
        lvWorker = rootView.findViewById(R.id.lstWorker);
        adapter = new WorkerAdapter(getActivity(), R.layout.lst_worker,lstWorker);
        navigation = rootView.findViewById(R.id.navigation1);
        workerProgress = rootView.findViewById(R.id.workerProgress);
        lvWorker.setAdapter(adapter);
        GregorianCalendar toDate = (GregorianCalendar) GregorianCalendar.getInstance();
        int dayInWeek = getDayInWeek(toDate);
        // Start of the week: getDayInWeek gives the days since Monday, and subtracting that from
        // the day of month gives Monday at midnight; e.g. a Wednesday the 10th gives 2, so the
        // range starts on the 8th. On a Wednesday the 2nd the day becomes 0, which the lenient
        // calendar rolls back to the last day of the previous month, that week's Monday.
        GregorianCalendar fromDate = new GregorianCalendar(toDate.get(Calendar.YEAR),toDate.get(Calendar.MONTH),toDate.get(Calendar.DAY_OF_MONTH)-dayInWeek);
        getWorkerDatePeriod(fromDate,toDate);
        openMenu(rootView);
        // Each tap builds a fresh popup with three range choices, and each choice reloads the list
        // before dismissing the popup.
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.booking_popup, null);
                final TextView txtWeekBooking = view.findViewById(R.id.weekBooking);
                final TextView txtMonthBooking = view.findViewById(R.id.monthBooking);
                final TextView txtYearBooking = view.findViewById(R.id.yearBooking);
                final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable is set together with outside touch so that a tap outside
                // the popup closes it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {

                    }
                });
                popupWindow.showAsDropDown(v);
                txtWeekBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GregorianCalendar toDate = (GregorianCalendar) GregorianCalendar.getInstance();
                        int dayInWeek = getDayInWeek(toDate);
                        // The same Monday-to-now week as the first load.
                        GregorianCalendar fromDate = new GregorianCalendar(toDate.get(Calendar.YEAR),toDate.get(Calendar.MONTH),toDate.get(Calendar.DAY_OF_MONTH)-dayInWeek);
                        getWorkerDatePeriod(fromDate,toDate);
                        popupWindow.dismiss();
                    }
                });
                txtMonthBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GregorianCalendar toDate = (GregorianCalendar) GregorianCalendar.getInstance();
                        // Month to date: from the first of the current month until now.
                        GregorianCalendar fromDate = new GregorianCalendar(toDate.get(Calendar.YEAR),toDate.get(Calendar.MONTH),1);
                        getWorkerDatePeriod(fromDate,toDate);
                        popupWindow.dismiss();
                    }
                });
                txtYearBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GregorianCalendar toDate = (GregorianCalendar) GregorianCalendar.getInstance();
                        // Year to date: from the first of January of the current year until now.
                        GregorianCalendar fromDate = new GregorianCalendar(toDate.get(Calendar.YEAR),Calendar.JANUARY,1);
                        getWorkerDatePeriod(fromDate,toDate);
                        popupWindow.dismiss();
                    }
                });
            }
        });
        return rootView;
    }

    private void openMenu(View view){
        FrameLayout btnOpenMenu = view.findViewById(R.id.btnOpenMenu);
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses MainActivity's static drawer, so that activity must have set it before this
                // button is tapped.
                MainActivity.drawer.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Sends one POST for the range and updates the list when the server answers. Calls can
     * overlap, and each reply clears the list before adding its own rows. The token comes from the
     * login preferences and is an empty string when none is stored.
     */
    private void getWorkerDatePeriod(GregorianCalendar fromDate,GregorianCalendar toDate) {
        workerProgress.setVisibility(View.VISIBLE);
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = sharedPreferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            // Only the calendar date is sent, month first, so the current time held in toDate is
            // dropped and the range covers whole days.
            obj.put("fromDate", DateFormat.format("MM-dd-yyyy", fromDate));
            obj.put("toDate", DateFormat.format("MM-dd-yyyy", toDate));
            Log.d("Worker", "getWorkerDatePeriod: "+obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                Config.URL + "mobile/v1/worker/get-worker-date-period", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Worker", "onResponse: "+response.toString());
                try {
                    // The list is emptied before the success flag is read, so a reply with success
                    // false leaves an empty list on screen.
                    lstWorker.clear();
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONArray dataArray = response.getJSONArray("data");
                        // Each field arrives as a string and is parsed to int or float; the Worker
                        // constructor takes the ticket count before tip and amount, which is not
                        // the order they are read in.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = (JSONObject) dataArray.get(i);
                            int id = Integer.parseInt(dataObject.getString("id"));
                            String name = dataObject.getString("nickname");
                            float amount = Float.parseFloat(dataObject.getString("amount"));
                            int ticket = Integer.parseInt(dataObject.getString("ticket"));
                            float tip = Float.parseFloat(dataObject.getString("tip"));
                            Worker worker = new Worker(id,name,ticket,tip,amount);
                            lstWorker.add(worker);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    workerProgress.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    workerProgress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handling stops when the fragment is no longer attached, because the dialog and
                // toast below need the activity.
                if (getActivity() == null) return;
                workerProgress.setVisibility(View.GONE);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null ) {
                    // A 401 means the server rejected the token, so the expiry dialog is shown.
                    // Any other HTTP error code only hides the progress bar.
                    if(networkResponse.statusCode ==401){
                        ExpiredDialog ed = new ExpiredDialog();
                        ed.showExpiredDialog(getActivity(),getActivity());

                    }
                } else {
                    // Reached when no HTTP response came back at all, such as when there is no
                    // network.
                    Toast.makeText(getActivity(), "Connect fail or No internet connection !", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The stored token is the whole Authorization value, with no scheme prefix.
                params.put("Authorization", token);
                return params;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Queued on the app-wide request queue; Volley calls the listeners above on the main
        // thread when the request finishes.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Converts Calendar's Sunday-first DAY_OF_WEEK into the number of days since Monday, which
     * callers subtract to reach the start of the week; e.g. FRIDAY gives 4, so a Friday the 12th
     * reaches back to Monday the 8th.
     */
    public int getDayInWeek(GregorianCalendar gCal){
        int dayInWeek = -1; // 0.. Monday, 6.. Sunday
        switch(gCal.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY: dayInWeek = 6; break;
            case Calendar.MONDAY: dayInWeek = 0; break;
            case Calendar.TUESDAY: dayInWeek = 1; break;
            case Calendar.WEDNESDAY: dayInWeek = 2; break;
            case Calendar.THURSDAY: dayInWeek = 3; break;
            case Calendar.FRIDAY: dayInWeek = 4; break;
            case Calendar.SATURDAY: dayInWeek = 5; break;
        }
        return dayInWeek;
    }
}
