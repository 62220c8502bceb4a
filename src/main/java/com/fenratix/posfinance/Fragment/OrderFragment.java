/*
 * Shows the signed-in user's orders in an expandable list, fetched from the server each time the
 * view is created. onCreateView binds the views and an OrderAdapter over lstOrder, then listOrder
 * posts the current time with the stored login token. The response listener rebuilds lstOrder in
 * place and notifies the adapter, so the adapter and the fragment share that one list object. Each
 * order row is a map of customer fields, its list of service items and their summed price. A 401
 * reply opens the expired-session dialog.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.andexert.expandablelayout.library.ExpandableLayoutListView;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Adapter.OrderAdapter;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends Fragment {
    ExpandableLayoutListView lvOrder;
    CustomTextView txtNoOrder;
    ProgressBar orderProgress;
    OrderAdapter adapter;
    /**
     * Backing list handed to OrderAdapter. It is cleared and refilled rather than replaced,
     * because the adapter keeps this same reference.
     */
    List<Map<String,Object>> lstOrder = new ArrayList<>();
    int countOrder = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
        View rootview = inflater.inflate(R.layout.fragment_order, container, false);
        lvOrder = rootview.findViewById(R.id.lstOrder);
        orderProgress = rootview.findViewById(R.id.orderProgressBar);
        txtNoOrder = rootview.findViewById(R.id.noOrder);
        txtNoOrder.setText(Html.fromHtml("You don't have any <font color=#ff354a><b>Order</b></font>."));
        // The adapter is attached before listOrder runs, so the later notifyDataSetChanged reaches
        // this list view.
        adapter = new OrderAdapter(getActivity(), lstOrder);
        lvOrder.setAdapter(adapter);
        openMenu(rootview);
        // Starts the asynchronous fetch. The view is returned at once, and the progress bar stays
        // visible until one of the callbacks hides it.
        listOrder();

        return rootview;
    }

    private void openMenu(View view){
        FrameLayout btnOpenMenu = view.findViewById(R.id.btnOpenMenu);
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the drawer held statically by MainActivity, so that activity must have set
                // it before the button is tapped.
                MainActivity.drawer.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Sends the current local time, formatted to the minute, as dateTime and leaves the callbacks
     * to fill the list. A JSONException while building the body is only logged, and the request is
     * still sent.
     */
    public void listOrder(){
        SharedPreferences preferences = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        // Token saved at login. An empty string is sent when none is stored.
        final String tokenKey = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentDateandTime = sdf.format(new Date());
            obj.put("dateTime", currentDateandTime);
            Log.d("Order", "getListOrder: " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                Config.URL +"mobile/v1/order/list-order",
                obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        largeLog("Order", response.toString());
                        try{
                            // Clearing first means a repeated call replaces the rows rather than
                            // appending duplicates.
                            lstOrder.clear();
                            // Server timestamps include seconds. Each item's timestamp is split
                            // into a month-day-year date and a 24-hour hour:minute time.
                            SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
                            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");
                            JSONArray orderArray = response.getJSONArray("data");
                            if(orderArray.length() > 0){
                                for(int i=0; i < orderArray.length(); i++){
                                    JSONObject detail = orderArray.getJSONObject(i);
                                    Map<String,Object> datum = new HashMap<>();
                                    datum.put("order_id", detail.get("order_id"));
                                    datum.put("order_customer_id",detail.get("order_customer_id"));
                                    datum.put("customer_name", detail.get("customer_fullname"));
                                    datum.put("customer_phone", detail.get("customer_phone"));
                                    // Running sum of this order's item prices. For example, prices
                                    // "10.5" and "4" give a total of 14.5.
                                    float total = 0;
                                    JSONArray itemArray = detail.getJSONArray("lstOrderDetail");
                                    List<Map<String, Object>> lstItem = new ArrayList<Map<String, Object>>();
                                    for(int k=0; k< itemArray.length(); k++){
                                        JSONObject itemDetail = itemArray.getJSONObject(k);
                                        Map<String, Object> item = new HashMap<String, Object>();
                                        String name = itemDetail.get("packagedetail_name").toString();
                                        // A JSON null turns into the text "null" through toString,
                                        // so items without a package-detail name fall back to
                                        // their service name.
                                        if(name.equalsIgnoreCase("null"))
                                            item.put("service_name",itemDetail.get("service_name"));
                                        else
                                            item.put("service_name",itemDetail.get("packagedetail_name"));
                                        item.put("price",itemDetail.get("price"));
                                        // The price may arrive as a number or as a string, and
                                        // converting through toString handles both. A non-numeric
                                        // value throws and ends parsing.
                                        float price = Float.parseFloat(itemDetail.get("price").toString());
                                        total += price;
                                        Log.d("Order","onResponse:" + k + " Price " + price );
                                        Log.d("Order","onResponse:" + k + " Price String " + itemDetail.get("price"));
                                        Log.d("Order","onResponse:" + i + " Total " + total);
                                        item.put("worker_nickname", itemDetail.get("worker_nickname"));
                                        Date orderDate = spdf.parse(itemDetail.getString("datetime"));
                                        item.put("date", dateformat.format(orderDate));
                                        item.put("time", timeformat.format(orderDate));
                                        lstItem.add(item);
                                    }
                                    datum.put("lstService",lstItem);
                                    datum.put("total",total);
                                    // Records the order's index within the response array.
                                    datum.put("position",i);
                                    lstOrder.add(datum);
                                    // Hides the empty-state text once any order has been added.
                                    txtNoOrder.setVisibility(View.GONE);
                                }
                            }
                            Log.d("Order","onResponse: " + lstOrder);
                            adapter.notifyDataSetChanged();
                            orderProgress.setVisibility(View.GONE);
                        }catch (Exception e){
                            orderProgress.setVisibility(View.GONE);
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Skips all UI work once the fragment is detached, because getActivity
                        // then returns null.
                        if (getActivity() == null) return;
                        orderProgress.setVisibility(View.GONE);
                        NetworkResponse response = error.networkResponse;
                        // A 401 means the token was rejected and opens the expired-session dialog.
                        // Other HTTP errors only hide the progress bar. No response at all, such
                        // as no connection or a timeout, shows a toast.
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
        // Passes 0 as the initial timeout, together with Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue from MySingleton, built with the activity as
        // context.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Logs long text in pieces of at most 4000 characters by logging the first 4000 and recursing
     * on the rest. A 9000-character response is written as 4000, 4000 and 1000 characters. Short
     * or empty content is logged in a single call.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }

}
