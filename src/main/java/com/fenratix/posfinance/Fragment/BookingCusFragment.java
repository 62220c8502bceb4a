/*
 * Lists booking customers fetched from a server, shows a detail card for a tapped booking, and
 * lets the user approve or reject pending ones. onCreateView wires the views and listeners, then
 * requests bookings from five minutes ago onward. getListCusBooking rebuilds lstCus from the JSON
 * reply and binds it to an IncomeAdapter. Tapping a row stores its id in bookingId, which the
 * approve and reject buttons send later. After an approve or reject reply, the fragment notifies
 * the shared bookingSocket on success and always reloads the list; all three requests are Volley
 * JSON POSTs carrying the saved login token.
 */
package com.fenratix.posfinance.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.fenratix.posfinance.Adapter.IncomeAdapter;
import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.ExpiredDialog;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.Model.Customer;
import com.fenratix.posfinance.Model.Service;
import com.fenratix.posfinance.MySingleton;
import com.fenratix.posfinance.R;
import com.fenratix.posfinance.Socket.BookingSocket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingCusFragment extends Fragment {
    /**
     * Static, so every instance shares one socket; it must be assigned before an approve or reject
     * succeeds, because those replies call onUpdate on it directly.
     */
    public static BookingSocket bookingSocket;
    ListView lvBooking;
    ProgressBar bookingProgress;
    /**
     * Rows behind the list view; cleared and refilled on each successful list reply, and indexed
     * by list position when a row is tapped.
     */
    List<Customer> lstCus = new ArrayList<>();
    CustomTextView txtNodata;
    /**
     * Static like isOpen, so each newly created view replaces the reference and code outside an
     * instance can reach the card.
     */
    public static FrameLayout cardConfirmBooking;
    CustomTextView txtCusName, txtCusStatus, txtCusService, txtCusDate, txtCusTime, txtCusWorker;
    /**
     * True while the detail card is showing; set on every row tap and cleared only by the close
     * button.
     */
    public static boolean isOpen = false;
    /**
     * Id of the last tapped booking; stays 0 until a row is tapped.
     */
    int bookingId;
    ImageView btnCancelBooking, btnSubmitBooking, closeCardView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_booking_cus, container, false);
        lvBooking = rootView.findViewById(R.id.lstIncome);
        cardConfirmBooking = rootView.findViewById(R.id.cardConfirmBooking);
        bookingProgress = rootView.findViewById(R.id.bookingProgressBar);
        txtCusName = rootView.findViewById(R.id.txtCusName);
        txtCusStatus = rootView.findViewById(R.id.txtCusStatus);
        txtCusService = rootView.findViewById(R.id.txtCusService);
        txtCusDate = rootView.findViewById(R.id.txtCusDate);
        txtCusTime = rootView.findViewById(R.id.txtCusTime);
        txtCusWorker = rootView.findViewById(R.id.txtCusWorker);
        btnCancelBooking = rootView.findViewById(R.id.btnCancelBook);
        btnSubmitBooking = rootView.findViewById(R.id.btnConfirmBook);
        closeCardView = rootView.findViewById(R.id.closeCardView);
        // Both action buttons read bookingId when clicked, so they act on whichever row was tapped
        // last.
        btnCancelBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectBooking(bookingId);
            }
        });
        btnSubmitBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                approveBooking(bookingId);
            }
        });
        // Hiding the card here also clears isOpen, keeping the two in step.
        closeCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardConfirmBooking.setVisibility(View.GONE);
                isOpen = false;
            }
        });
        // Both branches fill the card the same way and differ only in the action buttons. Status 2
        // shows approve and reject, and any other status shows details only. The price is the
        // float sum of each service's getPriceForCaculating, so services priced 10 and 15 display
        // as "$25.0".
        lvBooking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Customer customer=lstCus.get(position);
                if (customer.getStatus()==2){
                    float servicePrice = 0;
                    for (Service s : customer.getList()) {
                        servicePrice += s.getPriceForCaculating();
                    }
                    String status = "";
                    switch (customer.getStatus()) {
                        case 2:
                            status = getResources().getString(R.string.new_cus);
                            break;
                        case 3:
                            status = getResources().getString(R.string.old_cus);
                            break;
                    }
                    bookingId = customer.getId();
                    // Date and time come from the first service, so the customer must have at
                    // least one service. Each service was built with its booking's date and time,
                    // so any of them would give the same values.
                    showConfirmBooking(customer.getName() + ":", status, "$" + servicePrice,
                            customer.getList().get(0).getDate(),customer.getList().get(0).getTime(),customer.getWorkerName());
                    btnSubmitBooking.setVisibility(View.VISIBLE);
                    btnCancelBooking.setVisibility(View.VISIBLE);
                    isOpen = true;
                }else{
                    float servicePrice = 0;
                    for (Service s : customer.getList()) {
                        servicePrice += s.getPriceForCaculating();
                    }
                    String status = "";
                    // Status 3 shows the old-customer label; any status other than 2 or 3 leaves
                    // the label empty.
                    switch (customer.getStatus()) {
                        case 2:
                            status = getResources().getString(R.string.new_cus);
                            break;
                        case 3:
                            status = getResources().getString(R.string.old_cus);
                            break;
                    }
                    bookingId = customer.getId();
                    showConfirmBooking(customer.getName() + ":", status, "$" + servicePrice,
                            customer.getList().get(0).getDate(),customer.getList().get(0).getTime(),customer.getWorkerName());
                    btnSubmitBooking.setVisibility(View.GONE);
                    btnCancelBooking.setVisibility(View.GONE);
                    isOpen = true;
                }

            }
        });
        txtNodata = rootView.findViewById(R.id.txtNoData);
        // Html.fromHtml renders the font and bold tags, so "Booking Order" appears bold and
        // colored.
        txtNodata.setText(Html.fromHtml("You don't have any <font color=#ff354a><b>Booking Order</b></font> pending."));
        // Starts the window five minutes back; Date normalizes a negative minute value, so 10:02
        // becomes 09:57.
        Date date = new Date(System.currentTimeMillis());
        date.setMinutes(date.getMinutes() - 5);
        getListCusBooking(date);
        openMenu(rootView);
        return rootView;
    }
    /**
     * Makes the card visible and fills its six text fields in argument order; callers set the
     * button visibility themselves.
     */
    private void showConfirmBooking(String cusName, String status, String cusService, String date, String time, String cusWorker) {
        cardConfirmBooking.setVisibility(View.VISIBLE);
        txtCusName.setText(cusName);
        txtCusStatus.setText(status);
        txtCusService.setText(cusService);
        txtCusDate.setText(date);
        txtCusTime.setText(time);
        txtCusWorker.setText(cusWorker);
    }
    /**
     * Opens the drawer through MainActivity's static drawer, so that activity must have set it
     * before the button is tapped.
     */
    private void openMenu(View view) {
        FrameLayout btnOpenMenu = view.findViewById(R.id.btnOpenMenu);
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.drawer.openDrawer(GravityCompat.START);
            }
        });
    }
    /**
     * Posts the cut-off time as dateTime and rebuilds the list from the reply. The date is
     * formatted to the minute in the device's default time zone, so seconds are dropped.
     */
    public void getListCusBooking(Date d){
        SharedPreferences prefs = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        // Defaults to an empty string when no token is saved; the value is sent unchanged as the
        // Authorization header.
        final String token = prefs.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            obj.put("dateTime", ((new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d))));
            Log.d("Booking", "getListCusBooking: " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Config.URL + "mobile/v1/customer/list-customer-booking", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String nameCus, phoneCus,cusTime,cusDate,cusWorkerNickname;
                        Log.d("Booking", "onResponse: " + response.toString());
                        try {
                            // Clearing first makes each reply replace the list rather than append
                            // to it.
                            lstCus.clear();
                            JSONObject bookingData = response.getJSONObject("data");
                            JSONArray bookingArray = bookingData.getJSONArray("list_booking");
                            for (int i = 0; i < bookingArray.length(); i++) {
                                JSONObject dataObject = (JSONObject) bookingArray.get(i);
                                // Going through toString lets parseInt accept the id whether the
                                // server sends a number or a numeric string.
                                int cusId = Integer.parseInt(dataObject.get("id").toString());
                                // Android's getString returns the text "null" for a JSON null, so
                                // isNull covers that case. Empty or null names become "Guests
                                // welcome", while a missing key throws into the catch below.
                                if (dataObject.getString("customer_fullname").equals("") || dataObject.isNull("customer_fullname")) {
                                    nameCus = "Guests welcome";
                                } else {
                                    nameCus = dataObject.getString("customer_fullname");
                                }
                                cusDate = dataObject.getString("date");
                                cusTime = dataObject.getString("time");
                                phoneCus = dataObject.getString("customer_phone");
                                cusWorkerNickname = dataObject.getString("worker_nickname");
                                // Status arrives as a string; a non-numeric value throws
                                // NumberFormatException, which the catch block handles.
                                int status = Integer.parseInt(dataObject.getString("status"));
                                List<Service> serviceList = new ArrayList<>();
                                JSONArray lstService = dataObject.getJSONArray("lstService");
                                for (int j=0; j < lstService.length() ; j++) {
                                    JSONObject serviceObject=(JSONObject) lstService.get(j);
                                    int id=serviceObject.getInt("id");
                                    String name=serviceObject.getString("name");
                                    String price=serviceObject.getString("price");
                                    // Each service copies its booking's date and time, which the
                                    // row click later reads from the first service.
                                    Service service = new Service(id,name,cusDate,cusTime,price);
                                    serviceList.add(service);
                                }
                                Customer c = new Customer(cusId, nameCus, serviceList, phoneCus,1);
                                // Status is set after construction because the tap handler decides
                                // from it whether to offer the approve and reject buttons.
                                c.setStatus(status);
                                c.setWorkerName(cusWorkerNickname);
                                lstCus.add(c);
                            }
                            // A new adapter is bound on every reply instead of the old one being
                            // updated.
                            IncomeAdapter adapter = new IncomeAdapter(getActivity(), lstCus,true);
                            lvBooking.setAdapter(adapter);
                            bookingProgress.setVisibility(View.GONE);
                            // Only an empty result changes visibility; a non-empty reply leaves
                            // the list and no-data views as they were.
                            if (lstCus.size()==0){
                                txtNodata.setVisibility(View.VISIBLE);
                                lvBooking.setVisibility(View.GONE);
                            }
                        }catch (Exception e){
                            bookingProgress.setVisibility(View.GONE);
                            txtNodata.setVisibility(View.VISIBLE);
                            lvBooking.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Returns early when the fragment is detached, since the dialog and toast
                        // need an Activity.
                        if (getActivity() == null) return;
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            // Only 401 is handled, by showing the expired-session dialog. Other
                            // HTTP error codes just hide the progress bar, and a failure with no
                            // response at all shows "Connect fail".
                            if (response.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                        }
                        bookingProgress.setVisibility(View.GONE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Authorization", token);
                return params;
            }
        };
        // Uses an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared request queue; the listeners above run later, when the reply or
        // error arrives.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends the booking id with type "booking". The card is hidden as soon as the request is
     * queued, without waiting for the reply.
     */
    private void approveBooking(int id){
        bookingProgress.setVisibility(View.VISIBLE);
        SharedPreferences prefs = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = prefs.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("type", "booking");
            Log.d("Booking", "approveBooking: " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Config.URL + "mobile/v1/customer/approve-booking", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Booking", "ApproveBooking onResponse: " + response.toString());
                        boolean success;
                        try {
                            // getBoolean throws when success is missing, which skips the toasts
                            // and socket update but still reaches the reload below.
                            success = response.getBoolean("success");
                            if (success){
                                if (getActivity() != null) Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
                                JSONObject json=new JSONObject();
                                json.put("action", "message");
                                JSONObject dataJson=new JSONObject();
                                dataJson.put("module", "booking");
                                dataJson.put("action", "update");
                                // getString throws if notification is absent, so the socket is not
                                // told about the change in that case.
                                dataJson.put("msg", response.getString("notification"));
                                json.put("data", dataJson);
                                // The socket receives dataJson, holding module "booking", action
                                // "update" and the server's notification text.
                                bookingSocket.onUpdate(dataJson);
                            }else{
                                // On failure the server's msg text is shown, and the list still
                                // reloads below.
                                if (getActivity() != null) Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The list reloads after every reply, whether it succeeded, failed or
                        // could not be parsed, using a start five minutes before now. It reloads
                        // only while the fragment is attached.
                        Date date = new Date(System.currentTimeMillis());
                        date.setMinutes(date.getMinutes()-5);
                        if (getActivity() != null) getListCusBooking(date);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            if (response.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                        }
                        // On error the progress bar is hidden here; on a normal reply it is hidden
                        // by the list reload.
                        bookingProgress.setVisibility(View.GONE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Authorization", token);
                return params;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The card is hidden right after queuing, so it is already gone when the reply arrives.
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        cardConfirmBooking.setVisibility(View.GONE);
    }
    /**
     * Same flow as approveBooking, but against the reject endpoint and with only the id in the
     * body.
     */
    private void rejectBooking(int id){
        bookingProgress.setVisibility(View.VISIBLE);
        SharedPreferences prefs = getActivity().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
        final String token = prefs.getString(Config.SHARE_PREF_TOKEN, "");
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            Log.d("Booking", "approveBooking: " + obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Config.URL + "mobile/v1/customer/reject-booking", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Booking", "ApproveBooking onResponse: " + response.toString());
                        boolean success;
                        try {
                            // As in approveBooking, a missing success key skips the messages but
                            // still reloads the list.
                            success = response.getBoolean("success");
                            if (success){
                                if (getActivity() != null) Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
                                JSONObject json=new JSONObject();
                                json.put("action", "message");
                                JSONObject dataJson=new JSONObject();
                                dataJson.put("module", "booking");
                                dataJson.put("action", "update");
                                dataJson.put("msg", response.getString("notification"));
                                json.put("data", dataJson);
                                // Sends the socket the same update payload as an approval,
                                // carrying the server's notification text.
                                bookingSocket.onUpdate(dataJson);
                            }else{
                                if (getActivity() != null) Toast.makeText(getActivity(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reloads from five minutes before now after every reply, while the
                        // fragment is attached.
                        Date date = new Date(System.currentTimeMillis());
                        date.setMinutes(date.getMinutes()-5);
                        if (getActivity() != null) getListCusBooking(date);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            if (response.statusCode == 401) {
                                ExpiredDialog ed = new ExpiredDialog();
                                ed.showExpiredDialog(getActivity(), getActivity());
                            }
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Connect fail", Toast.LENGTH_SHORT).show();
                        }
                        // Hides the progress bar that rejectBooking showed, since no list reload
                        // follows an error.
                        bookingProgress.setVisibility(View.GONE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Authorization", token);
                return params;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        // Hidden immediately after queuing, as in approveBooking.
        cardConfirmBooking.setVisibility(View.GONE);
    }
}
