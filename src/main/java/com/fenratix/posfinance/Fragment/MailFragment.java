/*
 * Lists a fixed set of sample mails and lets the user open one to read its full text in an
 * overlay. Tapping a list item fills and shows the overlay, swaps the navigation icon to a back
 * icon and sets isReadContent. Tapping the navigation icon while reading hides the overlay,
 * restores the icon and clears the flag. Nothing is loaded from the network, because initMail
 * builds the list in memory.
 */
package com.fenratix.posfinance.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.posfinance.Adapter.MailAdapter;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.Model.Mail;
import com.fenratix.posfinance.R;
import com.fenratix.posfinance.SetFontTextView;

import java.util.ArrayList;
import java.util.List;

public class MailFragment extends Fragment {

    ListView lvMail;
    /**
     * txtAllContent shows the full text of the opened mail; txtRattingForService only receives a
     * font here.
     */
    TextView txtAllContent,txtRattingForService;
    /**
     * Container of the full-text overlay. It is shown on item tap and hidden by the navigation
     * tap.
     */
    LinearLayout linearAllContent;
    ImageView navigation1;
    List<Mail> lstMail = new ArrayList<>();
    /**
     * True while the overlay is open. The navigation click acts only in that state.
     */
    boolean isReadContent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mail, container, false);
        lvMail = rootView.findViewById(R.id.lst_mail);
        txtAllContent = rootView.findViewById(R.id.txtAllMailContent);
        linearAllContent = rootView.findViewById(R.id.linearAllMailContent);
        navigation1 = rootView.findViewById(R.id.navigation1);
        txtRattingForService = rootView.findViewById(R.id.txtRattingForService);
        lvMail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes lstMail directly, which matches the list view because the
                // adapter is built over the same list.
                txtAllContent.setText(lstMail.get(position).getContent());
                linearAllContent.setVisibility(View.VISIBLE);
                // The icon change signals that the next navigation tap closes the overlay.
                navigation1.setBackgroundResource(R.drawable.back_ic);
                isReadContent = true;
            }
        });
        // Applies two different font files, one to the overlay text and one to the rating label.
        SetFontTextView.setSingleTextView(getActivity(), txtAllContent, "Montserrat-ExtraLight.otf");
        SetFontTextView.setSingleTextView(getActivity(), txtRattingForService, "Montserrat-Regular.otf");
        // Runs after lvMail is found, because initMail attaches its adapter to it.
        initMail();
        navigation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no mail is open the tap does nothing; this handler has no other action.
                if (isReadContent) {
                    linearAllContent.setVisibility(View.GONE);
                    navigation1.setBackgroundResource(R.drawable.navigation1);
                    isReadContent = false;
                }
            }
        });
        openMenu(rootView);
        return rootView;
    }

    /**
     * Hooks the menu button to open MainActivity's static drawer from the start edge. That drawer
     * must already exist when the button is tapped.
     */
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
     * Clears the list first, so calling this again rebuilds it instead of adding a second copy of
     * each sample. All four entries share the same id, sender, date and flag and differ only in
     * text length; the last one is much longer.
     */
    public void initMail() {
        lstMail.clear();
        lstMail.add(new Mail(1, "Name", "Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. ", "Jun-12", true));
        lstMail.add(new Mail(1, "Name", "Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. ", "Jun-12", true));
        lstMail.add(new Mail(1, "Name", "Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. ", "Jun-12", true));
        lstMail.add(new Mail(1, "Name", "Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. Thank you for using my service. ", "Jun-12", true));

        // Sets a new MailAdapter over lstMail on each call, using the lst_mail row layout.
        MailAdapter mailAdapter = new MailAdapter(getActivity(), R.layout.lst_mail, lstMail);
        lvMail.setAdapter(mailAdapter);
    }
}
