/*
 * Lists pending welcome bookings and lets the user approve them one at a time. onCreateView
 * attaches a WelcomeAdapter over lstWelcome and requests the list for the current time, and the
 * response rebuilds that shared list in place. Tapping a row asks for confirmation, and then
 * approveWelcome posts the row's id. On success it removes the row by its position and forwards
 * the server's notification text through the static welcomeSocket. Both requests carry the stored
 * login token, and a 401 reply opens the expired-session dialog.
 */
package com.fenratix.posfinance.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import com.fenratix.posfinance.Adapter.WelcomeAdapter;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;
import com.fenratix.posfinance.Socket.WelcomeSocket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends Fragment {
    ListView lvWelcome;
    CustomTextView txtNoWelcome;
    ProgressBar welcomeProgress;
    WelcomeAdapter adapter;
    /**
     * Shared with the adapter and indexed by the tapped position. Rows must therefore stay in the
     * same order the list view shows them.
     */
    List<Map<String,Object>> lstWelcome = new ArrayList<>();
    /**
     * Static and assigned outside this class. approveWelcome calls onApprove on it after every
     * successful approval, so it must hold a socket by then.
     */
    public static WelcomeSocket welcomeSocket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
        View rootview = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The list view here is looked up by the lstOrder id inside the welcome layout.
        lvWelcome = rootview.findViewById(R.id.lstOrder);
        welcomeProgress = rootview.findViewById(R.id.welcomeProgressBar);
        txtNoWelcome = rootview.findViewById(R.id.txtNoWelcome);
        txtNoWelcome.setText(Html.fromHtml("You don't have any <font color=#ff354a><b>Welcome Order</b></font> pending."));
        openMenu(rootview);
        // Each tap opens a confirmation dialog. Nothing is sent to the server until the user
        // confirms.
        lvWelcome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                AlertDialog al = new AlertDialog.Builder(getActivity())
                        .setMessage("Do you want to approve?")
                        .setTitle("Approve welcome")
                        .setCancelable(true)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The stored order_id holds the server's welcome_id and is parsed
                                // to an int through its text form. The position is passed along so
                                // the same row can be removed once the server confirms.
                                approveWelcome(Integer.parseInt(lstWelcome.get(position).get("order_id").toString()), position);
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                al.show();
            }
        });
        // Attached before the first fetch, so later notifyDataSetChanged calls reach this list
        // view.
        adapter = new WelcomeAdapter(getActivity(), lstWelcome, false);
        lvWelcome.setAdapter(adapter);
        // Fetches bookings for the moment the view is created.
        getListCusBooking(new Date());
        return rootview;
    }

    private void openMenu(View view){
        FrameLayout btnOpenMenu = view.findViewById(R.id.btnOpenMenu);
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.drawer.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Posts the given date, formatted to the minute, as dateTime and rebuilds lstWelcome from
     * data.list_welcome in the reply. A JSONException while building the body is only logged, and
     * the request is still sent.
     */
    public void getListCusBooking(Date date){
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String tokenKey = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            obj.put("dateTime", sdf.format(date));
            Log.d("Booking", "getListCusBooking: " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                Config.URL +"mobile/v1/customer/list-customer-booking",
                obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Booking", "onResponse: " + response.toString());
                        try{
                            // Clearing first means a repeated fetch replaces the rows instead of
                            // adding duplicates.
                            lstWelcome.clear();
                            JSONObject orderResp = response.getJSONObject("data");
                            SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
                            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");
                            // Bookings sit in an array nested under the data object, not directly
                            // under data as the order list does. Their item fields carry a wd_
                            // prefix.
                            JSONArray orderArray = orderResp.getJSONArray("list_welcome");
                            if(orderArray.length() > 0){
                                for(int i=0; i < orderArray.length(); i++){
                                    Map<String,Object> datum = new HashMap<>();
                                    JSONObject detail = orderArray.getJSONObject(i);
                                    // welcome_id is stored under the key order_id, which is where
                                    // the approve click reads it.
                                    datum.put("order_id", detail.get("welcome_id"));
                                    datum.put("order_customer_id",detail.get("customer_id"));
                                    datum.put("customer_name", detail.get("customer_fullname"));
                                    datum.put("customer_phone", detail.get("customer_phone"));
                                    float total = 0;
                                    JSONArray itemArray = detail.getJSONArray("lstWelcomeDetail");
                                    List<Map<String, Object>> lstItem = new ArrayList<Map<String, Object>>();
                                    for(int k=0; k< itemArray.length(); k++){
                                        JSONObject itemDetail = itemArray.getJSONObject(k);
                                        Map<String, Object> item = new HashMap<String, Object>();
                                        String name = itemDetail.get("packagedetail_name").toString();
                                        // A JSON null becomes the text "null" through toString, so
                                        // items without a package-detail name show their service
                                        // name instead.
                                        if(name.equalsIgnoreCase("null"))
                                            item.put("service_name",itemDetail.get("service_name"));
                                        else
                                            item.put("service_name",itemDetail.get("packagedetail_name"));
                                        item.put("price",itemDetail.get("wd_price"));
                                        // For example, wd_price values 20 and 15.5 sum to a total
                                        // of 35.5. A non-numeric value throws and stops parsing of
                                        // the whole reply.
                                        float price = Float.parseFloat(itemDetail.get("wd_price").toString());
                                        total += price;
                                        // JSONObject.NULL is a single shared sentinel, so this
                                        // identity check catches a JSON null nickname and shows
                                        // "non-selected" instead. A missing key would throw.
                                        if(itemDetail.get("worker_nickname") != JSONObject.NULL)
                                            item.put("worker_nickname", itemDetail.get("worker_nickname"));
                                        else
                                            item.put("worker_nickname", "non-selected");
                                        // Parses the seconds-precision timestamp and splits it
                                        // into a month-day-year date and an hour:minute time.
                                        Date orderDate = spdf.parse(itemDetail.getString("wd_datetime"));
                                        item.put("date", dateformat.format(orderDate));
                                        item.put("time", timeformat.format(orderDate));
                                        lstItem.add(item);
                                    }
                                    datum.put("lstService",lstItem);
                                    datum.put("total",total);
                                    lstWelcome.add(datum);
                                    txtNoWelcome.setVisibility(View.GONE);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Sets the empty-state text from the final list, so it reappears when
                            // the server returns no bookings.
                            txtNoWelcome.setVisibility(lstWelcome.isEmpty() ? View.VISIBLE : View.GONE);
                            welcomeProgress.setVisibility(View.GONE);
                        }catch (Exception e){
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                            welcomeProgress.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Skips all UI work once the fragment is detached, because getActivity
                        // then returns null.
                        if (getActivity() == null) return;
                        NetworkResponse response = error.networkResponse;
                        // A 401 opens the expired-session dialog, other HTTP errors show nothing,
                        // and a missing response shows a toast.
                        if(response != null){
                            if(response.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        }else {
                            Toast.makeText(getActivity(),"Connect fail",Toast.LENGTH_SHORT).show();
                        }
                        // Runs for every error that reaches this point, including the 401 case, so
                        // the spinner never stays up.
                        welcomeProgress.setVisibility(View.GONE);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", tokenKey);
                return headers;
            }
        };
        // Passes 0 as the initial timeout, with Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Asks the server to approve one welcome booking, sending its id with type "welcome". pos is
     * the row index captured at tap time, and it is used to remove that row once the reply reports
     * success.
     */
    private void approveWelcome(int id, final int pos){
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        // Token saved at login. An empty string is sent when none is stored.
        final String tokenKey = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("type","welcome");
            Log.d("Booking", "approveBooking: " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                Config.URL +"mobile/v1/customer/approve-booking",
                obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Welcome", "onResponse: " + response.toString());
                        try{
                            // A success value of false leaves the list untouched and shows the
                            // server's msg text instead.
                            if(response.getBoolean("success")) {
                                if (getActivity() != null) Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
                                // The row is removed and the adapter notified before the socket
                                // message is built. A missing notification field therefore leaves
                                // the row removed but sends nothing over the socket.
                                lstWelcome.remove(pos);
                                adapter.notifyDataSetChanged();
                                // Restores the empty-state text when the last pending booking is
                                // approved.
                                if (lstWelcome.isEmpty()) txtNoWelcome.setVisibility(View.VISIBLE);
                                // Builds a socket payload whose action is "message" and whose data
                                // names module "welcome", action "update" and the server's
                                // notification as msg.
                                JSONObject objData = new JSONObject();
                                objData.put("action", "message");
                                JSONObject objMsg = new JSONObject();
                                objMsg.put("module","welcome");
                                objMsg.put("action","update");
                                objMsg.put("msg",response.getString("notification"));
                                objData.put("data",objMsg);
                                welcomeSocket.onApprove(objData);
                            }else {
                                if (getActivity() != null) Toast.makeText(getActivity(),response.getString("msg"),Toast.LENGTH_SHORT).show();
                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Returns early when the fragment is detached, since both the dialog and
                        // the toast need the activity.
                        if (getActivity() == null) return;
                        Log.d("Welcome", "onErrorResponse: " + error.getMessage());
                        NetworkResponse response = error.networkResponse;
                        // A 401 opens the expired-session dialog, a missing response shows a
                        // toast, and other HTTP errors are only logged.
                        if(response != null){
                            if(response.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        }else {
                            Toast.makeText(getActivity(),"Connect fail",Toast.LENGTH_SHORT).show();
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The stored token is sent unchanged as the Authorization value.
                headers.put("Authorization", tokenKey);
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared request queue. The list changes only when the response callback
        // runs.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);

    }
}
