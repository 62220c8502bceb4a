/*
 * Robolectric checks of the calendar adapters and week helpers. The month grid starts on Monday
 * and holds the whole month, and the week grid wraps into the next month. Each cell's income
 * survives view recycling, and both fragments count Monday as day 0.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenratix.posfinance.Adapter.CalendarAdapter;
import com.fenratix.posfinance.Adapter.CalendarWeekAdapter;
import com.fenratix.posfinance.Fragment.IncomeFragment;
import com.fenratix.posfinance.Fragment.WorkerFragment;
import com.fenratix.posfinance.Model.DayIncome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    static List<String> days(String... days) {
        return Arrays.asList(days);
    }

    @Test
    public void monthGridStartsOnMondayAndHoldsTheWholeMonth() {
        // March 2026 starts on a Sunday and needs a sixth row for its 30th and 31st
        List<String> march = new CalendarAdapter(context, new GregorianCalendar(2026, Calendar.MARCH, 1),
                new ArrayList<DayIncome>()).dayString;
        // Six rows of seven cells; a month that begins on a Sunday needs six blanks before the
        // 1st.
        assertEquals(42, march.size());
        assertEquals(days("", "", "", "", "", "", "1"), march.subList(0, 7));
        // Indices 35 and 36 open the sixth row.
        assertEquals(days("30", "31"), march.subList(35, 37));
        // June 2026 starts on a Monday: no blank before the 1st, 30 days
        List<String> june = new CalendarAdapter(context, new GregorianCalendar(2026, Calendar.JUNE, 1),
                new ArrayList<DayIncome>()).dayString;
        assertEquals("1", june.get(0));
        assertEquals("30", june.get(29));
        // Every cell after the 30th is blank, however many cells the grid pads with.
        assertEquals(Collections.nCopies(june.size() - 30, ""), june.subList(30, june.size()));
        // February of a leap year has its 29th
        assertEquals("29", new CalendarAdapter(context, new GregorianCalendar(2028, Calendar.FEBRUARY, 1),
                new ArrayList<DayIncome>()).dayString.get(1 + 28)); // 1 February 2028 is a Tuesday
    }

    // each cell bound in turn into one recycled view, first to last, then again last to first as a later layout may
    static List<String> shownTwice(BaseAdapter adapter, int amountId) {
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        List<String> shown = new ArrayList<>();
        View recycled = null;
        for (int k = 0; k < 2 * adapter.getCount(); k++) {
            // Forward while k is below the count, then backward: with 42 cells, k = 42 binds 41
            // and k = 83 binds 0.
            int i = k < adapter.getCount() ? k : 2 * adapter.getCount() - 1 - k;
            // Passing the previous view back as convertView lets an amount left from another cell
            // show up where it does not belong.
            recycled = adapter.getView(i, recycled, grid);
            TextView amount = recycled.findViewById(amountId);
            // Only cells with an amount are recorded, as day=text, so a stale amount adds an entry
            // and a lost one drops one.
            if (amount.getText().length() > 0) shown.add(adapter.getItem(i) + "=" + amount.getText());
        }
        return shown;
    }

    @Test
    public void gridsPutEachDaysIncomeInItsCellOnEveryBinding() {
        List<DayIncome> income = Arrays.asList(new DayIncome(30, 5, "2026-03-02"), new DayIncome(12, 0, "2026-03-07"));
        CalendarAdapter month = new CalendarAdapter(context, new GregorianCalendar(2026, Calendar.MARCH, 1), income);
        // Each income day appears once per pass, forward then backward, in Float's text form such
        // as $30.0.
        assertEquals(days("2=$30.0", "7=$12.0", "7=$12.0", "2=$30.0"), shownTwice(month, R.id.txtDayIncome));
        // The week grid starts on the Monday the 2nd, so both income days fall inside it.
        CalendarWeekAdapter week = new CalendarWeekAdapter(context, new GregorianCalendar(2026, Calendar.MARCH, 2), income);
        assertEquals(days("2=$30.0", "7=$12.0", "7=$12.0", "2=$30.0"), shownTwice(week, R.id.txtDayAmount));
    }

    @Test
    public void weekGridWrapsPastTheMonthsEnd() {
        assertEquals(days("29", "30", "31", "1", "2", "3", "4"), new CalendarWeekAdapter(context,
                new GregorianCalendar(2026, Calendar.DECEMBER, 29), new ArrayList<DayIncome>()).dayString);
        // A 28-day February wraps to 1 after the 28th.
        assertEquals(days("23", "24", "25", "26", "27", "28", "1"), new CalendarWeekAdapter(context,
                new GregorianCalendar(2026, Calendar.FEBRUARY, 23), new ArrayList<DayIncome>()).dayString);
    }

    @Test
    public void weeksStartOnMonday() {
        IncomeFragment income = new IncomeFragment();
        WorkerFragment workers = new WorkerFragment();
        for (int day = 0; day < 7; day++) { // Monday 2 March 2026 to Sunday 8 March
            GregorianCalendar date = new GregorianCalendar(2026, Calendar.MARCH, 2 + day);
            // Both helpers number a week's days from Monday as 0 through Sunday as 6.
            assertEquals(day, income.getFirstDay(date));
            assertEquals(day, workers.getDayInWeek(date));
        }
    }
}
