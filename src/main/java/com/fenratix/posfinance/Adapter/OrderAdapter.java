/*
 * Shows orders held as maps, one row per order, with the customer, the total and a nested list of
 * services. Each order map must carry customer_name, customer_phone, total and lstService, and
 * each service map must carry service_name, price, worker_nickname, date and time. Each call to
 * getView inflates a fresh order_item row and appends one lst_order_detail child per service.
 */
package com.fenratix.posfinance.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.R;

import java.util.List;
import java.util.Map;

public class OrderAdapter extends BaseAdapter {
    Context context;
    List<Map<String, Object>> list;
    LayoutInflater inflter;

    public OrderAdapter(Context context, List<Map<String, Object>> objects) {
        this.context = context;
        this.list = objects;
        inflter = (LayoutInflater.from(context));
    }
    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is exposed; callers index the list they passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View itemView, @NonNull ViewGroup parent) {
        // The recycled view is ignored and a new row is inflated each time, so the service
        // container starts without rows from another order.
        itemView = inflter.inflate(R.layout.order_item, null);
        final CustomTextView txtCusName = itemView.findViewById(R.id.txtCusName);
        final CustomTextView txtTotalPrice = itemView.findViewById(R.id.txtTotalPrice);
        final LinearLayout parentView = itemView.findViewById(R.id.serviceParentView);
        // The service container is given full width and a height that wraps its children,
        // replacing whatever params the layout declared.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parentView.setLayoutParams(params);


        Map<String, Object> item = this.list.get(position);
        // toString is called on the raw map value, so a missing or null customer_name or
        // customer_phone key throws NullPointerException.
        String customerName = item.get("customer_name").toString();
        String customerPhone = item.get("customer_phone").toString();

        // Empty strings are replaced by placeholder text before display, such as a blank name
        // becoming "Guest Welcome".
        if(customerName.equals("")){
            customerName = "Guest Welcome";
        }
        if(customerPhone.equals("")){
            customerPhone = "No customer phone";
        }

        txtCusName.setText(customerName + "\nPhone: " + customerPhone);
        // The total is shown as stored with a leading dollar sign; a missing key prints "$null"
        // rather than failing.
        txtTotalPrice.setText("$" + item.get("total"));

        // Unchecked cast: lstService must be a list of maps, and a null value makes the loop below
        // throw.
        List<Map<String, Object>> lstService = (List<Map<String, Object>>)item.get("lstService");
        if (parentView.getChildCount() == 0) {
            for (Map<String, Object> s : lstService){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View child = inflater.inflate(R.layout.lst_order_detail, null);
                CustomTextView txtName = child.findViewById(R.id.txtServiceName);
                CustomTextView txtPrice = child.findViewById(R.id.txtServicePrice);
                CustomTextView txtWorker = child.findViewById(R.id.txtWorkerName);
                CustomTextView txtDate = child.findViewById(R.id.txtDate);
                CustomTextView txtTime = child.findViewById(R.id.txtTime);

                txtName.setText(s.get("service_name").toString());
                // Each of the five service keys must be present and non-null, or the toString call
                // throws NullPointerException.
                txtPrice.setText("$" + s.get("price").toString());
                txtWorker.setText(s.get("worker_nickname").toString());
                txtDate.setText(s.get("date").toString());
                txtTime.setText(s.get("time").toString());

                parentView.addView(child);
            }
        }
        return itemView;
    }
}
