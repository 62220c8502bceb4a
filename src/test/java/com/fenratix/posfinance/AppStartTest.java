/*
 * Robolectric checks of start-up. With no saved token LoginActivity shows its form. With one it
 * forwards to MainActivity, which opens on MainFragment with all eleven labels filled in. Every
 * fragment screen and ChangePasswordActivity inflates its layout.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fenratix.posfinance.Fragment.BookingCusFragment;
import com.fenratix.posfinance.Fragment.ChartFinanceFragment;
import com.fenratix.posfinance.Fragment.IncomeFragment;
import com.fenratix.posfinance.Fragment.IncomeMonthFragment;
import com.fenratix.posfinance.Fragment.MailFragment;
import com.fenratix.posfinance.Fragment.MainFragment;
import com.fenratix.posfinance.Fragment.OrderFragment;
import com.fenratix.posfinance.Fragment.WelcomeFragment;
import com.fenratix.posfinance.Fragment.WorkerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends PosAppTestBase {

    @Test
    public void launcherShowsTheSignInForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no token stored, onCreate must neither forward nor finish.
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edtUserName).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edtPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void savedTokenOpensTheDashboardWithTheDrawer() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE)
                .edit().putString(Config.SHARE_PREF_TOKEN, "a-token").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity finishes itself and starts MainActivity instead of showing the form.
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the main looper's pending tasks before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_fragment) instanceof MainFragment);
        int[] labels = {R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txt5, R.id.txt6, R.id.txt7,
                R.id.txt8, R.id.txt9, R.id.txt10, R.id.txt11};
        for (int id : labels) {
            // Each label must have text, not just exist.
            assertFalse(((TextView) main.findViewById(id)).getText().toString().isEmpty());
        }
    }

    @Test
    public void everyScreenInflatesItsLayout() {
        Fragment[] screens = {new MainFragment(), new IncomeFragment(), new IncomeMonthFragment(), new OrderFragment(),
                new BookingCusFragment(), new WelcomeFragment(), new WorkerFragment(), new MailFragment(),
                new ChartFinanceFragment()};
        // ChangePasswordActivity is built with no saved token; only its layout is checked.
        assertTrue(Robolectric.buildActivity(ChangePasswordActivity.class).setup().get()
                .findViewById(R.id.btnChangePassword) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment screen : screens) { // no answer is let in: each screen is replaced before it
            // commitNow attaches the fragment synchronously, so getView is set by the next line.
            main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_fragment, screen).commitNow();
            // The class name is the assertion message, naming the screen that failed.
            assertTrue(screen.getClass().getSimpleName(), screen.getView() != null);
        }
    }
}
