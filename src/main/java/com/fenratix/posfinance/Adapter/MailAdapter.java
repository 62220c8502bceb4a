/*
 * Binds Mail objects to rows built from the layout id passed to the constructor, filling title,
 * content and time. It uses a view holder: when a row is first inflated, its three TextViews are
 * looked up once and stored in the view's tag, and a recycled row reads them back from that tag.
 * Fonts are applied to the three fields on every bind.
 */
package com.fenratix.posfinance.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenratix.posfinance.Model.Mail;
import com.fenratix.posfinance.R;
import com.fenratix.posfinance.SetFontTextView;

import java.util.List;

public class MailAdapter extends ArrayAdapter<Mail> {
    Context context;
    int resId;

    /**
     * Caches the three TextViews of one inflated row so recycled rows skip findViewById.
     */
    public class MyViewHolder{
        TextView txtTitle;
        TextView txtTime;
        TextView txtContent;
    }

    List<Mail> list;
    public MailAdapter(Context context, int textViewResourceId, List<Mail> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.resId = textViewResourceId;
        // getView reads Mail objects by position from this same list that was handed to the
        // ArrayAdapter superclass.
        this.list = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View itemView = convertView;
        // A new holder is created on every call but is only used when a new row is inflated; a
        // recycled row replaces it with the holder from its tag.
        MyViewHolder holder = new MyViewHolder();
        if(itemView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(resId, null);

            holder.txtTitle = itemView.findViewById(R.id.txtMailTitle);
            holder.txtContent= itemView.findViewById(R.id.txtMailContent);
            holder.txtTime= itemView.findViewById(R.id.txtMailTime);
            // The tag is what makes recycling work; a reused view without it would make the cast
            // below yield null and the setText calls throw.
            itemView.setTag(holder);

        }else{
            holder = (MyViewHolder) itemView.getTag();
        }

        Mail mail = this.list.get(position);

        holder.txtTitle.setText(mail.getTitle());
        holder.txtContent.setText(mail.getContent());
        holder.txtTime.setText(mail.getTime());

        // Fonts are applied on every bind, including recycled rows, so a row always has these
        // faces whichever path built it.
        SetFontTextView.setSingleTextView(context, holder.txtTitle, "Montserrat-Regular.otf");
        SetFontTextView.setSingleTextView(context, holder.txtTime, "Montserrat-Regular.otf");
        SetFontTextView.setSingleTextView(context, holder.txtContent, "Montserrat-Light.otf");


        return itemView;
    }
}
