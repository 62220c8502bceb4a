/*
 * Reuses the calendar pager with the week layout, giving each page a CalendarWeekAdapter for the
 * date at its position.
 */
package com.fenratix.posfinance.Adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.fenratix.posfinance.Model.DayIncome;
import com.fenratix.posfinance.R;

import java.util.GregorianCalendar;
import java.util.List;

// one week a page, from the week's first day
public class IncomePagerAdapter extends CalendarPagerAdapter {
    List<DayIncome> lstIncome;

    public IncomePagerAdapter(Context context, List<GregorianCalendar> lstWeek, List<DayIncome> lstIncome) {
        super(context, lstWeek);
        this.lstIncome = lstIncome;
        pageLayout = R.layout.page_week;
    }

    @Override
    protected BaseAdapter pageAdapter(int position) {
        // Every page receives the same income list reference, not a slice for its own week.
        return new CalendarWeekAdapter(context, lstMonth.get(position), lstIncome);
    }
}
