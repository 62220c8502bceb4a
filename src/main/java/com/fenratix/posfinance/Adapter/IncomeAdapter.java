/*
 * Lists customers, each as a header line followed by one inflated row per Service, in one of two
 * modes chosen at construction. In income mode the header is "#" plus the name, and each service
 * shows its name, price, date, salary and tip using lst_income_service. In booking mode the header
 * carries the name, the first service's date and time, and the phone, with a background color
 * chosen by status, and each service shows its name and price using lst_booking_service. Each call
 * to getView builds a new row view from lst_income.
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

import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.Model.Customer;
import com.fenratix.posfinance.Model.Service;
import com.fenratix.posfinance.R;

import java.util.List;

public class IncomeAdapter extends BaseAdapter {
    Context context;
    List<Customer> list;
    LayoutInflater inflter;
    /**
     * Fixed at construction; it decides which header format and which service row layout getView
     * uses for every position.
     */
    boolean isBooking;

    public IncomeAdapter(Context context, List<Customer> objects, boolean isBooking) {
        this.context = context;
        this.list = objects;
        this.isBooking = isBooking;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    /**
     * getItem returns null and getItemId returns 0, so a caller that needs the Customer at a
     * position must read it from the list it supplied.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View itemView, @NonNull ViewGroup parent) {
        // The passed-in view is ignored and a new row is inflated on every call, so service rows
        // added for another position never appear in this one.
        itemView = inflter.inflate(R.layout.lst_income, null);
        final CustomTextView txtCusName = itemView.findViewById(R.id.txtCusName);
        final LinearLayout parentView = itemView.findViewById(R.id.parentView);

        Customer customer = this.list.get(position);
        if(!isBooking) {
            txtCusName.setText("#" + customer.getName());
            List<Service> lstService = customer.getList();
            // Service rows are only added while the container has no children, which keeps a row
            // from listing its services twice.
            if (parentView.getChildCount() == 0) {
                for (Service s : lstService) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    View child = inflater.inflate(R.layout.lst_income_service, null);
                    CustomTextView txtName = child.findViewById(R.id.txtServiceName);
                    CustomTextView txtPrice = child.findViewById(R.id.txtServicePrice);
                    CustomTextView txtDateTime = child.findViewById(R.id.txtServiceDateTime);
                    CustomTextView txtSalary = child.findViewById(R.id.txtServiceSalary);
                    CustomTextView txtTip = child.findViewById(R.id.txtServiceTip);

                    txtName.setText(s.getName());
                    txtPrice.setText("Price: " + s.getPrice());
                    txtDateTime.setText(s.getDate());
                    txtSalary.setText("Salary: " + s.getSalary());
                    txtTip.setText("Tip: " + s.getTip());

                    parentView.addView(child);
                }
            }
        }else{
            // Booking mode reads the first service for the date and time, so a customer with an
            // empty service list throws IndexOutOfBoundsException here.
            Service firstService = customer.getList().get(0);
            txtCusName.setText(customer.getName() + " (" + firstService.getDate() + " " + firstService.getTime() + ")\nPhone: " + customer.getPhone());
            // Status 3 selects the approve color; any other status value falls to the nonapprove
            // color.
            if(customer.getStatus() == 3){
                txtCusName.setBackgroundColor(context.getResources().getColor(R.color.approve));
            }else{
                txtCusName.setBackgroundColor(context.getResources().getColor(R.color.nonapprove));
            }
            List<Service> lstService = customer.getList();
            if (parentView.getChildCount() == 0) {
                for (Service s : lstService) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    View child = inflater.inflate(R.layout.lst_booking_service, null);
                    CustomTextView txtName = child.findViewById(R.id.txtServiceName);
                    CustomTextView txtPrice = child.findViewById(R.id.txtServicePrice);

                    txtName.setText(s.getName());
                    // Unlike income mode, the price is passed to setText without a label, so
                    // getPrice must return text.
                    txtPrice.setText(s.getPrice());

                    parentView.addView(child);
                }
            }
        }
        return itemView;
    }

}
