/*
 * Pages a ViewPager through a list of dates, with one GridView per entry, each backed by the
 * adapter that pageAdapter returns for that position. The page view is also the key object the
 * pager keeps, so isViewFromObject compares identity. Pages are added to the container on
 * instantiate and removed on destroy. Subclasses swap pageLayout and override pageAdapter to show
 * other kinds of page.
 */
package com.fenratix.posfinance.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.fenratix.posfinance.Model.DayIncome;
import com.fenratix.posfinance.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarPagerAdapter extends PagerAdapter {
    Context context;
    List<GregorianCalendar> lstMonth;
    /**
     * Every page is inflated from this layout. A subclass may replace it in its constructor, which
     * runs before the pager asks for any page.
     */
    int pageLayout = R.layout.page_calendar;

    public CalendarPagerAdapter(Context context, List<GregorianCalendar> lstMonth) {
        this.context = context;
        this.lstMonth = lstMonth;
    }

    @Override
    public int getCount() {
        return lstMonth.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // one month a page, its income put in later by the page's tag
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without attaching, then added once, explicitly, below.
        GridView itemView = (GridView) LayoutInflater.from(context).inflate(pageLayout, container, false);
        itemView.setAdapter(pageAdapter(position));
        // The tag lets callers find a page by its position, for example "itemView3" for position
        // 3.
        itemView.setTag("itemView" + position);
        container.addView(itemView);
        return itemView;
    }

    protected BaseAdapter pageAdapter(int position) {
        // Each month page starts with its own empty income list.
        return new CalendarAdapter(context, lstMonth.get(position), new ArrayList<DayIncome>());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
