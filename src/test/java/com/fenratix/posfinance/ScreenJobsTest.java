/*
 * Signs in against the server on the test data file and checks each screen of MainActivity. This
 * covers the dashboard badges and shortcuts, drawer rows and their highlighted labels, income
 * weeks and months, orders, bookings, welcomes, employees and the finance chart, plus ending a
 * session and losing the server. Expected figures come from the data file and from TODAY.
 * LAST_WEEK_IN_MONTH and the year check decide whether the file's week-old entries fall inside the
 * current month or year. The static helpers read the fragment in frame_fragment, and
 * LiveUpdatesTest reuses them.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenratix.posfinance.Fragment.BookingCusFragment;
import com.fenratix.posfinance.Fragment.ChartFinanceFragment;
import com.fenratix.posfinance.Fragment.IncomeFragment;
import com.fenratix.posfinance.Fragment.IncomeMonthFragment;
import com.fenratix.posfinance.Fragment.MainFragment;
import com.fenratix.posfinance.Fragment.OrderFragment;
import com.fenratix.posfinance.Fragment.WelcomeFragment;
import com.fenratix.posfinance.Fragment.WorkerFragment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends PosAppTestBase {

    /**
     * The screen shown is whatever fragment currently fills frame_fragment; callers look it up
     * again after every navigation, since each one replaces it.
     */
    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only a ColorDrawable background equal to menuSeleted counts as highlighted; any other
     * background, or none, gives false.
     */
    static boolean highlighted(MainActivity main, int labelId) {
        View label = main.findViewById(labelId);
        return label.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) label.getBackground()).getColor() == main.getResources().getColor(R.color.menuSeleted);
    }

    /**
     * Closes the drawer without animation first, so a drawer left open cannot make the check pass.
     */
    static boolean drawerOpens(MainActivity main, View button) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        button.performClick();
        // Each round advances the main looper by 100 ms and steps the drawer's scroller, which
        // lets the opening animation run; after 20 rounds, two seconds in all, the drawer counts
        // as not opening.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        boolean open = drawer.isDrawerOpen(GravityCompat.START);
        // Closes it again so the next call and the next click start from a closed drawer.
        drawer.closeDrawer(GravityCompat.START, false);
        return open;
    }

    @Test
    public void dashboardCountsWhatWaitsAndItsShortcutsOpenTheScreens() throws Exception {
        MainActivity main = signIn();
        settle();
        View dashboard = screen(main).getView();
        // The data file holds two waiting bookings and two waiting welcomes for the signed-in
        // user.
        assertEquals("2", text(dashboard, R.id.txtCountBooking));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.txtCountBooking).getVisibility());
        assertEquals("2", text(dashboard, R.id.txtCountWelcome));
        assertTrue(drawerOpens(main, dashboard.findViewById(R.id.btnOpenMenu)));

        // Parallel arrays: the dashboard button at position i must open the screen at position i,
        // and Back must then return to MainFragment before the next button is pressed.
        int[] shortcuts = {R.id.btnIncome, R.id.btnOrder, R.id.btnWelcome, R.id.btnBooking};
        Class<?>[] screens = {IncomeFragment.class, OrderFragment.class, WelcomeFragment.class, BookingCusFragment.class};
        for (int i = 0; i < shortcuts.length; i++) {
            // The dashboard is looked up again on each round, because Back builds a new
            // MainFragment.
            screen(main).getView().findViewById(shortcuts[i]).performClick();
            settle();
            assertEquals(screens[i], screen(main).getClass());
            main.onBackPressed();
            settle();
            assertTrue(screen(main) instanceof MainFragment);
        }
    }

    @Test
    public void dashboardHidesABadgeAtZero() throws Exception {
        MainActivity main = signIn();
        settle();
        // Serves the empty-day data before signing in again, so the new dashboard's counts are all
        // zero.
        useData(EMPTY_DAY);
        // An empty token is the signed-out state, as the unknown-token test shows, so the next
        // signIn goes through the login form and the new data.
        main.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).edit().putString(Config.SHARE_PREF_TOKEN, "").commit();
        MainActivity again = signIn();
        settle();
        assertEquals(View.GONE, screen(again).getView().findViewById(R.id.txtCountBooking).getVisibility());
        assertEquals(View.GONE, screen(again).getView().findViewById(R.id.txtCountWelcome).getVisibility());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndHighlightTheirLabels() throws Exception {
        MainActivity main = signIn();
        settle();
        // Parallel arrays: row i of the drawer opens screen i and highlights label i, and that
        // screen's own menu button must open the drawer.
        int[] rows = {R.id.btnIncome, R.id.btnChartFinance, R.id.menu_order, R.id.menu_booking_cus, R.id.menu_welcome,
                R.id.menu_list_emp, R.id.btnDashBoard};
        int[] labels = {R.id.txt1, R.id.txt7, R.id.txt10, R.id.txt3, R.id.txt11, R.id.txt4, R.id.txt9};
        Class<?>[] screens = {IncomeFragment.class, ChartFinanceFragment.class, OrderFragment.class,
                BookingCusFragment.class, WelcomeFragment.class, WorkerFragment.class, MainFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            settle();
            assertEquals(screens[i], screen(main).getClass());
            assertTrue(screens[i].getSimpleName(), highlighted(main, labels[i]));
            assertTrue(screens[i].getSimpleName(), drawerOpens(main, screen(main).getView().findViewById(R.id.btnOpenMenu)));
        }
        main.findViewById(R.id.btnOpenChartMenu).performClick();
        // The chart menu button and the message row only show the coming-soon toast and change no
        // screen.
        assertEquals(main.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
        // Reset so the second check cannot pass on the toast left by the first click.
        ShadowToast.reset();
        main.findViewById(R.id.menu_message).performClick();
        assertEquals(main.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerSettingsAboutAndBack() throws Exception {
        MainActivity main = signIn();
        settle();
        View settings = main.findViewById(R.id.linearSetting);
        main.findViewById(R.id.menu_setting).performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        // A second click on the settings row hides the panel again.
        main.findViewById(R.id.menu_setting).performClick();
        // Idles a second of main-looper time, so a delayed hide has run before the visibility is
        // read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, settings.getVisibility());

        main.findViewById(R.id.about).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Version: 1.0"));

        main.findViewById(R.id.menu_booking_cus).performClick();
        settle();
        ListView bookings = screen(main).getView().findViewById(R.id.lstIncome);
        bookings.performItemClick(null, 0, 0);
        View card = screen(main).getView().findViewById(R.id.cardConfirmBooking);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The first Back only closes the booking card and keeps the booking screen.
        main.onBackPressed();
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(screen(main) instanceof BookingCusFragment);
        // The second Back returns to the dashboard, whose label txt9 is the one the dashboard row
        // highlights in the drawer test.
        main.onBackPressed();
        settle();
        assertTrue(screen(main) instanceof MainFragment);
        assertTrue(highlighted(main, R.id.txt9));
    }

    static final LocalDate TODAY = LocalDate.now();
    /**
     * True when the day seven days back lies in the current month, that is from the eighth of a
     * month on; on the fifth it is false, because a week back is in the previous month.
     */
    static final boolean LAST_WEEK_IN_MONTH = TODAY.minusDays(7).getMonth() == TODAY.getMonth();

    static String appDate(LocalDate day) {
        // Month, day and four-digit year joined by dashes, the way the app writes dates on its
        // list rows and booking card.
        return day.format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
    }

    // the cell of a calendar grid that shows that day of the month
    static View cell(GridView grid, int dayOfMonth) {
        // Only the grid's current children are searched, so the day must be laid out on that page;
        // a missing day ends the test with an AssertionError.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.txtDay).equals("" + dayOfMonth)) return grid.getChildAt(i);
        }
        throw new AssertionError("no cell for day " + dayOfMonth);
    }

    static View item(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so this reads the adapter's
        // current data, not a view the list already shows.
        return list.getAdapter().getView(position, null, list);
    }

    static View line(View item, int parentId, int index) {
        // Each child of the container is one service line of the order, in the order the item
        // lists them.
        return ((ViewGroup) item.findViewById(parentId)).getChildAt(index);
    }

    MainActivity open(int row) throws Exception {
        MainActivity main = signIn();
        settle();
        main.findViewById(row).performClick();
        settle();
        return main;
    }

    @Test
    public void incomeShowsTheWeekAndTheMonthAndPagesBack() throws Exception {
        MainActivity main = open(R.id.btnIncome);
        View income = screen(main).getView();
        ListView orders = income.findViewById(R.id.lstIncome);
        // Only one order falls in the current week of the data file, and its first service line
        // carries price, salary and tip.
        assertEquals(1, orders.getAdapter().getCount());
        View order = item(orders, 0);
        assertEquals("#B-031", text(order, R.id.txtCusName));
        View manicure = line(order, R.id.parentView, 0);
        assertEquals("Manicure", text(manicure, R.id.txtServiceName));
        assertEquals("Price: 20", text(manicure, R.id.txtServicePrice));
        assertEquals("Salary: 10", text(manicure, R.id.txtServiceSalary));
        assertEquals("Tip: 2", text(manicure, R.id.txtServiceTip));
        assertEquals("Gel polish", text(line(order, R.id.parentView, 1), R.id.txtServiceName));
        ViewPager weeks = income.findViewById(R.id.vpIncome);
        // The current week's page is the one tagged itemView6, and today's cell shows that day's
        // income of 35 and expense of 12.
        View today = cell((GridView) weeks.findViewWithTag("itemView6"), TODAY.getDayOfMonth());
        assertEquals("$35.0", text(today, R.id.txtDayAmount));
        assertEquals("$12.0", text(today, R.id.txtDayExpense));

        income.findViewById(R.id.navigation1).performClick();
        waitFor("the month", () -> income.findViewById(R.id.incomeMonth).getVisibility() == View.VISIBLE);
        // The week-old entry adds 40 income and 5 expense, so the month is 75 and 17 when it falls
        // in this month, else just today's 35 and 12. Profit is then 58 or 23.
        float amount = LAST_WEEK_IN_MONTH ? 75 : 35, expense = LAST_WEEK_IN_MONTH ? 17 : 12;
        assertEquals("$" + amount, text(income, R.id.txtMonthAmount));
        assertEquals("$" + expense, text(income, R.id.txtMonthExpense));
        assertEquals("$" + (amount - expense), text(income, R.id.txtMonthProfit));
        ViewPager months = income.findViewById(R.id.viewPage_calendar);
        // The current month's page is tagged itemView11, and today's cell there must show the same
        // 35 as the week view.
        assertEquals("$35.0", text(cell((GridView) months.findViewWithTag("itemView11"), TODAY.getDayOfMonth()), R.id.txtDayIncome));

        // Page 10 is the previous month. GregorianCalendar months count from zero, so
        // getMonthValue() - 2 names it; in January that is -1, which the lenient calendar rolls to
        // the previous year's December.
        months.setCurrentItem(10, false);
        settle();
        assertEquals(DateFormat.format("MMMM yyyy", new GregorianCalendar(TODAY.getYear(), TODAY.getMonthValue() - 2, 1)).toString(),
                text(income, R.id.txtMonthInYear));
        // The previous month holds the week-old entry's 40 only when that entry is not in the
        // current month.
        assertEquals(LAST_WEEK_IN_MONTH ? "$0.0" : "$40.0", text(income, R.id.txtMonthAmount));
        weeks.setCurrentItem(5, false);
        settle();
        // One page back in the weeks shows an older order, the one numbered B-032.
        assertEquals("#B-032", text(item(orders, 0), R.id.txtCusName));

        // swiped on before the answers for the pages passed came: those pages are gone
        weeks.setCurrentItem(0, false);
        // All four moves happen before settle, so the answers for the passed pages arrive after
        // their pages were left. The check below makes sure they do not overwrite the current
        // month.
        weeks.setCurrentItem(6, false);
        months.setCurrentItem(0, false);
        months.setCurrentItem(11, false);
        settle();
        assertEquals("$35.0", text(cell((GridView) months.findViewWithTag("itemView11"), TODAY.getDayOfMonth()), R.id.txtDayIncome));
    }

    @Test
    public void ordersShowTodaysLinesAndTotalsOrSayThereAreNone() throws Exception {
        MainActivity main = open(R.id.menu_order);
        ListView orders = screen(main).getView().findViewById(R.id.lstOrder);
        assertEquals(1, orders.getAdapter().getCount());
        View order = item(orders, 0);
        // Name and phone share one text view, split by a line feed.
        assertEquals("Dung\nPhone: 555-0103", text(order, R.id.txtCusName));
        assertEquals("$35.0", text(order, R.id.txtTotalPrice));
        View manicure = line(order, R.id.serviceParentView, 0);
        assertEquals("Manicure", text(manicure, R.id.txtServiceName));
        assertEquals("$20", text(manicure, R.id.txtServicePrice));
        assertEquals("Mai", text(manicure, R.id.txtWorkerName));
        assertEquals(appDate(TODAY), text(manicure, R.id.txtDate));
        assertEquals("10:30", text(manicure, R.id.txtTime));
        assertEquals("Gel polish", text(line(order, R.id.serviceParentView, 1), R.id.txtServiceName));
        assertEquals(View.GONE, screen(main).getView().findViewById(R.id.noOrder).getVisibility());

        useData(EMPTY_DAY);
        // Opening the orders row again asks the server afresh, so the empty-day data now applies.
        main.findViewById(R.id.menu_order).performClick();
        settle();
        assertEquals(0, ((ListView) screen(main).getView().findViewById(R.id.lstOrder)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen(main).getView().findViewById(R.id.noOrder).getVisibility());
    }

    @Test
    public void bookingsShowTheirCardAndAreApprovedOrRejected() throws Exception {
        // The service is started first because approving and rejecting send messages over its
        // connection.
        startSocketService();
        MainActivity main = open(R.id.menu_booking_cus);
        View bookings = screen(main).getView();
        ListView list = bookings.findViewById(R.id.lstIncome);
        View card = bookings.findViewById(R.id.cardConfirmBooking);
        // The data file holds three bookings. Row 0 is a new customer who can still be approved;
        // row 1 is an old one with neither button shown.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Anna:", text(card, R.id.txtCusName));
        assertEquals(main.getString(R.string.new_cus), text(card, R.id.txtCusStatus));
        assertEquals("$35.0", text(card, R.id.txtCusService));
        assertEquals(appDate(TODAY), text(card, R.id.txtCusDate));
        assertEquals("10:00", text(card, R.id.txtCusTime));
        assertEquals("Mai", text(card, R.id.txtCusWorker));
        assertEquals(View.VISIBLE, bookings.findViewById(R.id.btnConfirmBook).getVisibility());
        list.performItemClick(null, 1, 0);
        assertEquals(main.getString(R.string.old_cus), text(card, R.id.txtCusStatus));
        assertEquals(View.GONE, bookings.findViewById(R.id.btnConfirmBook).getVisibility());
        assertEquals(View.GONE, bookings.findViewById(R.id.btnCancelBook).getVisibility());
        // Closing the card only hides it; the list keeps its three rows for the checks below.
        bookings.findViewById(R.id.closeCardView).performClick();
        assertEquals(View.GONE, card.getVisibility());

        list.performItemClick(null, 0, 0);
        bookings.findViewById(R.id.btnConfirmBook).performClick();
        settle();
        // An approved booking stays in the list, and its name gets the approve colour.
        assertEquals(main.getResources().getColor(R.color.approve),
                ((ColorDrawable) item(list, 0).findViewById(R.id.txtCusName).getBackground()).getColor());
        list.performItemClick(null, 2, 0);
        bookings.findViewById(R.id.btnCancelBook).performClick();
        settle();
        // A rejected booking leaves the list, so three rows become two.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void welcomesAreListedAndApprovedHereAndOnTheServer() throws Exception {
        startSocketService();
        MainActivity main = open(R.id.menu_welcome);
        ListView list = screen(main).getView().findViewById(R.id.lstOrder);
        assertEquals(2, list.getAdapter().getCount());
        View chi = item(list, 0);
        assertEquals("Chi\nPhone: 555-0107", text(chi, R.id.txtCusName));
        assertEquals("Pedicure", text(line(chi, R.id.parentView, 0), R.id.txtServiceName));
        assertEquals("$25", text(line(chi, R.id.parentView, 0), R.id.txtServicePrice));
        assertEquals("Foot spa", text(line(chi, R.id.parentView, 1), R.id.txtServiceName));
        // A service without a worker shows "non-selected", and a welcome without a customer shows
        // a guest name and a no-phone text.
        assertEquals("non-selected", text(line(chi, R.id.parentView, 1), R.id.txtWorkerName));
        assertEquals("Guest Welcome\nPhone: No customer phone", text(item(list, 1), R.id.txtCusName));

        list.performItemClick(null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to approve?", shadowOf(ask).getMessage().toString());
        // The dialog's negative button is the approve action; the approved welcome leaves the list
        // at once.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
        // Reopening asks the server again, so a count of one shows the approval was stored there
        // too.
        main.findViewById(R.id.menu_welcome).performClick();
        settle();
        assertEquals(1, ((ListView) screen(main).getView().findViewById(R.id.lstOrder)).getAdapter().getCount());
    }

    @Test
    public void employeesShowThisWeekThenThisMonth() throws Exception {
        MainActivity main = open(R.id.menu_list_emp);
        View workers = screen(main).getView();
        ListView list = workers.findViewById(R.id.lstWorker);
        // The week view counts one ticket, a tip of 2 and an amount of 20 for the first worker,
        // and 15 for the second.
        assertEquals(2, list.getAdapter().getCount());
        View mai = item(list, 0);
        assertEquals("Mai", text(mai, R.id.txtWorkerName));
        assertEquals("1", text(mai, R.id.txtWorkerTicket));
        assertEquals("$2.0", text(mai, R.id.txtWorkerTip));
        assertEquals("$20.0", text(mai, R.id.txtWokerAmount));
        assertEquals("$15.0", text(item(list, 1), R.id.txtWokerAmount));

        workers.findViewById(R.id.navigation1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.monthBooking).performClick();
        settle();
        mai = item(list, 0);
        // The month adds the week-old entry only when it falls in the current month, raising the
        // first worker to two tickets and 60.
        assertEquals(LAST_WEEK_IN_MONTH ? "2" : "1", text(mai, R.id.txtWorkerTicket));
        assertEquals(LAST_WEEK_IN_MONTH ? "$60.0" : "$20.0", text(mai, R.id.txtWokerAmount));
        workers.findViewById(R.id.navigation1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.yearBooking).performClick();
        settle();
        // The year view counts the week-old entry's tip whenever a week back is still in this
        // year, which raises the tip from 2 to 7.
        assertEquals(TODAY.minusDays(7).getYear() == TODAY.getYear() ? "$7.0" : "$2.0", text(item(list, 0), R.id.txtWorkerTip));
    }

    @Test
    public void financeChartDrawsTheMonthsDays() throws Exception {
        MainActivity main = open(R.id.btnChartFinance);
        View chart = screen(main).getView();
        ViewGroup bars = chart.findViewById(R.id.chartBars);
        // One bar per day with data: today alone, or today and the week-old day when both fall in
        // this month.
        assertEquals(LAST_WEEK_IN_MONTH ? 2 : 1, bars.getChildCount());
        assertEquals(LAST_WEEK_IN_MONTH ? "$75.0" : "$35.0", text(chart, R.id.txtMonthAmount));
        assertEquals(LAST_WEEK_IN_MONTH ? "$58.0" : "$23.0", text(chart, R.id.txtMonthProfit));
        // The last bar is today's; its first child is the income column and its second the expense
        // column.
        ViewGroup today = (ViewGroup) ((ViewGroup) bars.getChildAt(bars.getChildCount() - 1)).getChildAt(0);
        float tallest = 160 * main.getResources().getDisplayMetrics().density;
        // Column height is the 160 dp maximum times the value over the month's largest day. With
        // today alone that is 35/35, a full bar, and with the week-old day present the largest day
        // is 40, giving 35/40. A tolerance of 1 px allows for rounding.
        assertEquals(tallest * 35 / (LAST_WEEK_IN_MONTH ? 40 : 35), today.getChildAt(0).getLayoutParams().height, 1);
        assertEquals(tallest * 12 / (LAST_WEEK_IN_MONTH ? 40 : 35), today.getChildAt(1).getLayoutParams().height, 1);
    }

    @Test
    public void unknownTokenEndsTheSessionAndNoServerSaysConnectFail() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).edit()
                .putString(Config.SHARE_PREF_TOKEN, "stale").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default "x" tells a missing token apart from one set to empty, which is what signing
        // out leaves.
        assertEquals("", main.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).getString(Config.SHARE_PREF_TOKEN, "x"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        stopServer();
        // With the server stopped, a new MainActivity's first request fails and the screen shows
        // the connect-fail toast.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals("Connect fail", ShadowToast.getTextOfLatestToast());
    }

    // the screen makes its requests and is left before their answers come
    static void openAndLeave(MainActivity main, Fragment screen) {
        // commitNow runs both transactions at once, so the screen's requests are made and the
        // screen is gone before the looper delivers any answer.
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame_fragment, screen).commitNow();
        main.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
    }

    @Test
    public void screensLeftBeforeTheirAnswersCameDoNotFail() throws Exception {
        startSocketService();
        MainActivity main = signIn();
        settle();
        WelcomeFragment welcome = new WelcomeFragment();
        // The welcome screen is opened by hand, not through the drawer, so that it can be removed
        // while its approval is still under way.
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame_fragment, welcome).commitNow();
        settle();
        ((ListView) welcome.getView().findViewById(R.id.lstOrder)).performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the approval is sent
        // Removed before settle, so the approval's answer arrives to a screen that is gone.
        main.getSupportFragmentManager().beginTransaction().remove(welcome).commitNow();
        // With null the token from sign-in stays and the answers carry data; with the stale token
        // the server refuses them, so both answer paths meet a detached screen.
        for (String token : new String[]{null, "stale"}) { // answered, then refused
            if (token != null) main.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).edit()
                    .putString(Config.SHARE_PREF_TOKEN, token).commit();
            // Fresh instances each round, since a removed fragment is not added again.
            Fragment[] screens = {new MainFragment(), new IncomeFragment(), new IncomeMonthFragment(), new OrderFragment(),
                    new BookingCusFragment(), new WelcomeFragment(), new WorkerFragment(), new ChartFinanceFragment()};
            for (Fragment screen : screens) openAndLeave(main, screen);
            settle(); // each answer finds its screen gone and must not fail
        }
    }

    /**
     * Keeps the test user and password, so sign-in still works, and gives every list as empty; the
     * base class needs every list of the file to be present.
     */
    static final String EMPTY_DAY = "{\"users\":[{\"username\":\"owner\",\"password\":\"secret\",\"nickname\":\"N\","
            + "\"license\":\"L\"}],\"workers\":[],\"bookings\":[],\"welcomes\":[],\"orders\":[],\"expenses\":[]}";
}
