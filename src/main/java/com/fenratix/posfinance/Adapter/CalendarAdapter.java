/*
 * Builds the cells of a month grid for an adapter-backed grid view and shows each day's income and
 * expense. The constructor stores the month calendar and the DayIncome list, then calls
 * refreshDays, which uses getFirstDay to fill dayString with blank leading cells, the day numbers,
 * and blank trailing cells up to whole weeks. getView then reads dayString by position and scans
 * the income list for an entry whose day-of-month matches that cell.
 */
package com.fenratix.posfinance.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenratix.posfinance.CustomTextView;
import com.fenratix.posfinance.Model.DayIncome;
import com.fenratix.posfinance.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {

    private Context mContext;

    private GregorianCalendar month;

    private View previousView;

    int firstDay;
    int maxWeeknumber;
    int mnthlength;
    /**
     * One entry per grid cell: an empty string for padding cells, otherwise the day number as
     * text; getCount and getItem read straight from it.
     */
    public List<String> dayString;
    List<DayIncome> list;
    DateFormat df;
    int dayIncomeIndex;

    public CalendarAdapter(Context c, GregorianCalendar monthCalendar, List<DayIncome> list) {
        dayString = new ArrayList<>();
        month = monthCalendar;
        mContext = c;
        this.list = list;
        df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if(list.size() > 0){
            dayIncomeIndex = 0;
        }
        // refreshDays appends to dayString without clearing it, so the list is filled exactly once
        // here.
        refreshDays();
    }

    public int getCount() {
        return dayString.size();
    }

    public Object getItem(int position) {
        return dayString.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled convertView keeps its old text, so both amount fields are reset below before
        // any match is written.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.grid_item, null);

        }

        CustomTextView dayView = v.findViewById(R.id.txtDay);
        dayView.setText(dayString.get(position));
        CustomTextView txtDayIncome = v.findViewById(R.id.txtDayIncome);
        CustomTextView txtDayExpense = v.findViewById(R.id.txtDayExpense);
        txtDayIncome.setText("");
        txtDayExpense.setText("");
        // Linear scan per cell that stops at the first match; it reuses the dayIncomeIndex field
        // as the loop counter, so the field's value after the loop depends on the last cell drawn.
        for (dayIncomeIndex = 0; dayIncomeIndex < list.size(); dayIncomeIndex++) {
            String[] dateArray = list.get(dayIncomeIndex).getDate().split("-");
            // Padding cells hold an empty string, which would make Integer.parseInt throw, so they
            // are skipped before parsing.
            if(!dayString.get(position).equals("")) {
                // Dates are split on dashes as yyyy-MM-dd, and only the third part is compared, so
                // "2019-03-05" gives "05", which parses to 5 and matches the cell "5"; the year
                // and month of the entry are not checked.
                if (Integer.parseInt(dayString.get(position)) == Integer.parseInt(dateArray[2])) {
                    txtDayIncome.setText("$" + list.get(dayIncomeIndex).getAmount());
                    txtDayExpense.setText("$" + list.get(dayIncomeIndex).getExpense());
                    break;
                }
            }
        }

        return v;
    }

    /**
     * Stores the view as the current selection; both the old and the new view are painted white.
     */
    public View setSelected(View view) {
        if (previousView != null) {
            previousView.setBackgroundColor(Color.WHITE);
        }
        previousView = view;
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    public void refreshDays() {
        // firstDay is the Monday-based offset of the 1st of the month (Monday 0 to Sunday 6),
        // which is also the number of leading blank cells.
        firstDay = getFirstDay(1, month.get(Calendar.MONTH), month.get(Calendar.YEAR));

        /**
         * finding number of weeks in current month.
         */
        maxWeeknumber = (firstDay + month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) + 6) / 7;
        mnthlength = month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        // Worked example: a 31-day month starting on Wednesday gives firstDay 2, weeks (2 + 31 +
        // 6) / 7 = 5, so 35 cells: 2 blanks, days 1 to 31, then 2 blanks.
        int totalday = maxWeeknumber * 7;
        int day = 1;
        // Cells before firstDay and cells after mnthlength become empty strings; day only advances
        // when a real day is written.
        for(int i = 0; i < totalday; i++){
            if(i < firstDay){
                dayString.add("");
            }else if(day > mnthlength){
                dayString.add("");
            }else{
                dayString.add(day +"");
                day++;
            }
        }
    }

    /**
     * Returns the weekday of the 1st of the given month and year, with Monday as 0 and Sunday as
     * 6. The day argument is overwritten by the later DAY_OF_MONTH of 1, and month is 0-based as
     * in Calendar.MONTH. Hour and other fields come from the current time, but they do not change
     * the weekday. Because the switch covers all seven DAY_OF_WEEK values, the initial -1 is
     * always replaced.
     */
    public int getFirstDay(int day, int month, int year){
        int value = -1;
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int firstDay = cal.get(Calendar.DAY_OF_WEEK);

        switch (firstDay){
            case Calendar.MONDAY:
                value =0;
                break;
            case Calendar.TUESDAY:
                value =1;
                break;
            case Calendar.WEDNESDAY:
                value =2;
                break;
            case Calendar.THURSDAY:
                value =3;
                break;
            case Calendar.FRIDAY:
                value =4;
                break;
            case Calendar.SATURDAY:
                value =5;
                break;
            case Calendar.SUNDAY:
                value =6;
                break;
        }
        return value;
    }
}
