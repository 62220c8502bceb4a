/*
 * Binds Worker objects to rows built from the layout id passed in, showing name, ticket, tip and
 * amount. It uses a view holder: the four text views of a new row are found once and stored as the
 * view's tag, and recycled rows read them back from that tag before the fields are overwritten for
 * the current position.
 */
package com.fenratix.posfinance.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.Model.Worker;
import com.fenratix.posfinance.R;

import java.util.List;

public class WorkerAdapter extends ArrayAdapter<Worker> {
    Context context;
    int resId;

    /**
     * Holds the four text views of one row so recycled rows avoid repeated lookups.
     */
    public class MyViewHolder{
        CustomTextView txtName;
        CustomTextView txtTicket;
        CustomTextView txtTip;
        CustomTextView txtAmount;
    }

    List<Worker> list;
    public WorkerAdapter(Context context, int textViewResourceId, List<Worker> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.resId = textViewResourceId;
        this.list = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View itemView = convertView;
        // This holder is discarded when a recycled view supplies its own through getTag.
        MyViewHolder holder = new MyViewHolder();
        if(itemView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(resId, null);

            holder.txtName = itemView.findViewById(R.id.txtWorkerName);
            holder.txtTicket= itemView.findViewById(R.id.txtWorkerTicket);
            holder.txtTip= itemView.findViewById(R.id.txtWorkerTip);
            holder.txtAmount = itemView.findViewById(R.id.txtWokerAmount);
            // Storing the holder in the tag is what lets the else branch recover it; a recycled
            // view without this tag would leave holder null.
            itemView.setTag(holder);

        }else{
            holder = (MyViewHolder) itemView.getTag();
        }

        Worker worker = this.list.get(position);
        holder.txtName.setText(worker.getName());
        // Concatenating makes the ticket value a String before setText.
        holder.txtTicket.setText(worker.getTicket() + "");
        // Tip and amount get a leading dollar sign but no other formatting, so they appear exactly
        // as the getters return them.
        holder.txtTip.setText("$" + worker.getTip());
        holder.txtAmount.setText("$" + worker.getAmount());

        return itemView;
    }
}
