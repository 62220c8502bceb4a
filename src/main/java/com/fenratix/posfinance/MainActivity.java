/*
 * Runs the app's main screen: a navigation drawer whose menu entries swap one fragment at a time
 * into a single frame, with the chosen entry's label highlighted. It also installs static
 * callbacks on MainFragment and SocketService, so dashboard taps and socket events reach whichever
 * fragment is current through the shared `fragment` field. Tapping the avatar lets the user view
 * it, take a photo or pick one from the gallery; the picture is scaled, JPEG-encoded and uploaded,
 * and the returned URL is shown and saved. The settings submenu switches language, opens password
 * change, shows version info or logs out. onCreate must run first, because it creates the avatar
 * folder and the callbacks that the other paths rely on.
 */
package com.fenratix.posfinance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenratix.posfinance.Fragment.BookingCusFragment;
import com.fenratix.posfinance.Fragment.ChartFinanceFragment;
import com.fenratix.posfinance.Fragment.IncomeFragment;
import com.fenratix.posfinance.Fragment.MainFragment;
import com.fenratix.posfinance.Fragment.OrderFragment;
import com.fenratix.posfinance.Fragment.WelcomeFragment;
import com.fenratix.posfinance.Fragment.WorkerFragment;
import com.fenratix.posfinance.Interface.DashBoardCallBack;
import com.fenratix.posfinance.Socket.SocketCallBack;
import com.fenratix.posfinance.Socket.SocketService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts every drawer screen and handles the avatar, language and logout actions.
 * Navigation always follows the same steps: clear the old label highlight, highlight the new
 * label, then replace the frame's fragment.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so the dashboard callbacks installed in onCreate can close the drawer before they
     * switch screens.
     */
    public static DrawerLayout drawer;
    /**
     * The screen currently in the frame. Every navigation path assigns it before committing, and
     * the socket callbacks and onBackPressed test its type to decide what to refresh or where to
     * go.
     */
    public Fragment fragment;
    public FrameLayout frameFragment;
    /**
     * Fetched again on each navigation together with a new transaction.
     */
    public FragmentManager fragmentManager;
    /**
     * A FragmentTransaction can be committed only once, so every screen switch begins a fresh one
     * here instead of reusing the previous value.
     */
    public FragmentTransaction fragmentTransaction;
    CircleImageView imgAvatar;
    TextView txt1, txt2, txt3, txt4, txt5, txt6, txt7, txt8, txt9, txt10, txt11;
    TextView txtLogo;
    ImageView arrowSetting;
    boolean isSettingOpened = false; // flag xem menu cài đặt đã mở ra chưa
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    CustomTextView txtUserName;
    private static final int CAMERA_REQUEST = 1888;
    /**
     * The drawer label that is highlighted now. Each switch resets its background with resource 0
     * before it highlights the new label, so only one label stays highlighted after a switch.
     */
    TextView previousSelected;
    static LinearLayout linearSetting, about, signOut;
    CustomTextView changeLanguage, changePassword;
    /**
     * The most recently downloaded avatar, set by DownloadImageTask. It stays null until a
     * download succeeds, so the review dialog shows an empty image before then.
     */
    Bitmap avaBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        drawer = findViewById(R.id.drawer_layout);
        imgAvatar = findViewById(R.id.imgAvatar);
        frameFragment = findViewById(R.id.frame_fragment);
        txtUserName = findViewById(R.id.txtUserName);
        txt9 = findViewById(R.id.txt9);
        // The dashboard is the first screen shown, so its label, txt9, starts highlighted and
        // previousSelected is seeded with it.
        txt9.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
        linearSetting = findViewById(R.id.linearSetting);
        about = findViewById(R.id.about);
        changePassword = findViewById(R.id.changePassword);
        changeLanguage = findViewById(R.id.changeLanguage);
        signOut = findViewById(R.id.signOut);
        arrowSetting = findViewById(R.id.arrowSetting);
        previousSelected = txt9;

        // Avatar tap opens a popup with three actions: review, camera and gallery. Each action
        // starts its work and then dismisses the popup.
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.popup_layout, null);
                TextView txtReviewAva = popupView.findViewById(R.id.reviewAva);
                TextView txtTakePhoto = popupView.findViewById(R.id.takePhoto);
                TextView txtChooseFromLibrary = popupView.findViewById(R.id.chooseFromLibrary);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Set background drawable to make it dismisses outside tap
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                });

                txtReviewAva.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the cached avaBitmap in a dialog that closes on an outside tap. No
                        // new download happens here.
                        Dialog dialog = new Dialog(MainActivity.this);
                        dialog.setContentView(R.layout.review_ava);
                        ImageView ava = dialog.findViewById(R.id.dialogAvaReview);
                        ava.setImageBitmap(avaBitmap);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        popupWindow.dismiss();
                    }
                });
                txtTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any result comes back through onActivityResult under CAMERA_REQUEST.
                        takePhoto();
                        popupWindow.dismiss();
                    }
                });
                txtChooseFromLibrary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any result comes back through onActivityResult under SELECT_FILE.
                        galleryIntent();
                        popupWindow.dismiss();
                    }
                });
                // Anchors the popup just below the avatar view that was tapped.
                popupWindow.showAsDropDown(view);
            }
        });
        // Commits the dashboard as the initial screen. The notification check near the end of
        // onCreate may replace it right away.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragment = new MainFragment();
        fragmentTransaction.replace(R.id.frame_fragment, fragment);
        fragmentTransaction.commit();
        setFont();


        // The login preferences hold the avatar URL and nickname stored there. uploadAvatar later
        // overwrites the URL under the same key.
        SharedPreferences pref = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE);
        //--------- get img------ //
        String avatarURL = pref.getString(Config.SHARE_PREF_IMAGE, "");
        String nickname = pref.getString(Config.SHARE_PREF_NICKNAME, "");
        try {
            // Downloads off the main thread. On success the bitmap fills imgAvatar and avaBitmap;
            // on failure the default avatar background is shown.
            new DownloadImageTask(imgAvatar)
                    .execute(avatarURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtUserName.setText(nickname);
        // Static hook for the dashboard's tiles. Each method repeats the matching drawer case: it
        // highlights the same label and installs the same fragment type.
        MainFragment.callBack = new DashBoardCallBack() {
            @Override
            public void onClickIncome() {
                // Unlike the other three callbacks, this one switches screens without closing the
                // drawer first.
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt1);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new IncomeFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            }

            @Override
            public void onClickOrder() {
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt10);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new OrderFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            }

            @Override
            public void onClickBooking() {
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt3);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new BookingCusFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            }

            @Override
            public void onClickWelcome() {
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt11);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new WelcomeFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            }
        };

        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two languages. When the default locale's display name is
                // "English" or "us" it switches to "vi"; any other name switches to "en".
                if ((Locale.getDefault().getDisplayLanguage()).equals("English")
                        || (Locale.getDefault().getDisplayLanguage()).equals("us"))
                    setLocale("vi");
                else setLocale("en");
            }
        });

        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ChangePasswordActivity on top. This activity stays in the back stack.
                startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
            }
        });

        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before logOut so further taps cannot queue more logout requests while
                // the first one is in flight.
                signOut.setEnabled(false);
                logOut();
            }
        });

        // createImageFile puts temp files in this folder, and File.createTempFile throws
        // IOException if the directory does not exist. It must therefore exist before takePhoto
        // can run.
        File avatarFolder = new File(Environment.getExternalStorageDirectory(), "Pos-Avatar");
        if (!avatarFolder.exists()) avatarFolder.mkdirs();

        // Static hook that SocketService calls on socket events. Each event acts only when the
        // current fragment is the matching list screen or the dashboard; every other screen
        // ignores it.
        SocketService.callBack = new SocketCallBack() {
            @Override
            public void onBooking() {
                if (fragment instanceof BookingCusFragment) {
                    Date date = new Date(System.currentTimeMillis());
                    // Moves the start time back five minutes: 5 * 60000 = 300000 ms before now.
                    // The booking list then reloads from that point.
                    date.setTime(date.getTime() - 5 * 60000);
                   ((BookingCusFragment) fragment).getListCusBooking(date);
                } else if (fragment instanceof MainFragment) {
                    Log.d("MainFrag", "reciveMessage1234: ");
                    // Adds one to the dashboard's booking badge count, for example 2 becomes 3.
                    // The count is stored on the calling thread, and only the view update is
                    // posted to the UI thread, where view changes must run.
                    final int countBooking = ((MainFragment) fragment).getCountBooking() + 1;
                    ((MainFragment) fragment).setCountBooking(countBooking);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainFragment) fragment).getTxtCountBooking().setText("" +
                                    countBooking);
                            ((MainFragment) fragment).getTxtCountBooking().setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onWelcome() {
                // The welcome list reloads from the current time, with no five-minute shift.
                if (fragment instanceof WelcomeFragment) {
                    ((WelcomeFragment) fragment).getListCusBooking(new Date());
                } else if (fragment instanceof MainFragment) {
                    Log.d("MainFrag", "reciveMessage1234: ");
                    // Same badge logic as bookings, applied to the welcome counter.
                    final int countWelcome = ((MainFragment) fragment).getCountWelcome() + 1;
                    ((MainFragment) fragment).setCountWelcome(countWelcome);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainFragment) fragment).getTxtCountWelcome().setText("" + countWelcome);
                            ((MainFragment) fragment).getTxtCountWelcome().setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onUpdateBooking() {
                if (fragment instanceof BookingCusFragment) {
                    // An updated booking reloads the list with the same five-minute window as a
                    // new booking.
                    Date date = new Date(System.currentTimeMillis());
                    date.setTime(date.getTime() - 5 * 60000);
                    ((BookingCusFragment) fragment).getListCusBooking(date);
                } else if (fragment instanceof MainFragment) {
                    Log.d("MainFrag", "reciveMessage1234: ");
                    // Takes one off the booking badge, for example 3 becomes 2. The badge is made
                    // visible even when the new count is zero.
                    final int countBooking = ((MainFragment) fragment).getCountBooking() - 1;
                    ((MainFragment) fragment).setCountBooking(countBooking);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainFragment) fragment).getTxtCountBooking().setText("" +
                                    countBooking);
                            ((MainFragment) fragment).getTxtCountBooking().setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onUpdateWelcome() {
                if (fragment instanceof WelcomeFragment) {
                    ((WelcomeFragment) fragment).getListCusBooking(new Date());
                } else if (fragment instanceof MainFragment) {
                    Log.d("MainFrag", "reciveMessage1234: ");
                    // Takes one off the welcome badge and shows it, mirroring onUpdateBooking.
                    final int countWelcome = ((MainFragment) fragment).getCountWelcome() - 1;
                    ((MainFragment) fragment).setCountWelcome(countWelcome);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainFragment) fragment).getTxtCountWelcome().setText("" + countWelcome);
                            ((MainFragment) fragment).getTxtCountWelcome().setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onOrder() {
                // Orders have no dashboard badge, so only the order screen, when it is showing,
                // refreshes its list.
                if (fragment instanceof OrderFragment) {
                    ((OrderFragment) fragment).listOrder();
                }

            }
        };

        try {
            // Defaults to -1 when the launching intent has no "noti" extra. That value matches no
            // branch below, so the dashboard stays.
            int noti = getIntent().getIntExtra("noti", -1);
            Log.d("MainActivity", "onResumeNoti: " + noti);
            // Each recognised value opens one screen: booking, order or welcome. The steps match
            // the drawer menu, so the right label is highlighted.
            if (noti == 1502) {
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt3);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new BookingCusFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            } else if (noti == 1995) {
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt10);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new OrderFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            } else if (noti == 1234) {
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt11);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new WelcomeFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Last locale applied by setLocale. The same value is also written to the language
     * preferences.
     */
    private Locale mLocale;

    //------------ set lại ngôn ngữ -------///
    public void setLocale(String lang) {
        // Saves the choice under SHARE_PREF_LANG_CUR before the restart, so the chosen language is
        // kept.
        SharedPreferences pref = getSharedPreferences(Config.SHARE_PREF_LANG,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Config.SHARE_PREF_LANG_CUR, lang);
        // commit writes synchronously, so the value is stored before the activity restarts.
        editor.commit();
        mLocale = new Locale(lang);
        // Sets the JVM default locale and updates the resource configuration. Later string lookups
        // and the display-language test in the changeLanguage listener both use the new language.
        Locale.setDefault(mLocale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = mLocale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Starts a new MainActivity and finishes this one, so every view is inflated again with
        // strings in the new language.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Looks up all eleven drawer labels and passes them, with one font asset name, to
     * SetFontTextView in a single call. It also reassigns txt9 to the same view found in onCreate.
     */
    private void setFont() {
        txt1 = findViewById(R.id.txt1);
        txt2 = findViewById(R.id.txt2);
        txt3 = findViewById(R.id.txt3);
        txt4 = findViewById(R.id.txt4);
        txt5 = findViewById(R.id.txt5);
        txt6 = findViewById(R.id.txt6);
        txt7 = findViewById(R.id.txt7);
        txt8 = findViewById(R.id.txt8);
        txt9 = findViewById(R.id.txt9);
        txt10 = findViewById(R.id.txt10);
        txt11 = findViewById(R.id.txt11);

        List<TextView> list = new ArrayList<>();
        list.add(txt1);
        list.add(txt2);
        list.add(txt3);
        list.add(txt4);
        list.add(txt5);
        list.add(txt6);
        list.add(txt7);
        list.add(txt8);
        list.add(txt9);
        list.add(txt10);
        list.add(txt11);
        SetFontTextView.setMultiTextView(this, list, "Montserrat-Light.otf");
    }

    @Override
    protected void onResume() {
        // Starts SocketService when no socket exists or the socket is disconnected. Calling
        // startService on a service that is already running only delivers another start command to
        // it.
        super.onResume();
        // Start service
        if (SocketService.socket == null) {
            startService(new Intent(this, SocketService.class));
        } else if (!SocketService.socket.isConnected()) {
            startService(new Intent(this, SocketService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling follows a priority order: close an open drawer first, then hide the
        // booking confirmation card, and otherwise go to the dashboard. super is never called, so
        // this path never closes the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // ----------- khi mở menu, ấn bàn phím sẽ tự đóng lại ----//
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        } // Booking cus
        else if (fragment instanceof BookingCusFragment && BookingCusFragment.isOpen) {
            Log.d("Main", "onBackPressed: Booking");
            // Hides the card through the fragment's static fields, and resets isOpen so the next
            // back press falls through to the dashboard.
            BookingCusFragment.cardConfirmBooking.setVisibility(View.GONE);
            BookingCusFragment.isOpen = false;
        } else {
            // Also runs when the dashboard is already showing; a fresh MainFragment then replaces
            // the current one.
            if (previousSelected != null)
                previousSelected.setBackgroundResource(0);
            previousSelected = findViewById(R.id.txt9);
            previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new MainFragment();
            fragmentTransaction.replace(R.id.frame_fragment, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Most cases close the drawer and then switch
        // screens, with the same three highlight-and-replace steps.
        int id = view.getId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        switch (id) {
            case R.id.btnIncome:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt1);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new IncomeFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;
            case R.id.btnDashBoard:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt9);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new MainFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;
            case R.id.btnOpenChartMenu:
                // Placeholder entries only show a "coming soon" toast; they do not change the
                // screen or close the drawer.
                Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                break;

            case R.id.btnChartFinance:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt7);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new ChartFinanceFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;
            case R.id.menu_order:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt10);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new OrderFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;

            case R.id.menu_booking_cus:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt3);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new BookingCusFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;

            case R.id.menu_welcome:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt11);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new WelcomeFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;

            case R.id.menu_list_emp:
                drawer.closeDrawer(GravityCompat.START);
                if (previousSelected != null)
                    previousSelected.setBackgroundResource(0);
                previousSelected = findViewById(R.id.txt4);
                previousSelected.setBackgroundColor(getResources().getColor(R.color.menuSeleted));
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragment = new WorkerFragment();
                fragmentTransaction.replace(R.id.frame_fragment, fragment);
                fragmentTransaction.commit();
                break;

            case R.id.menu_message:
                Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                break;

            case R.id.menu_setting:
                // Opens or closes the settings submenu depending on isSettingOpened. The flag
                // flips only when linearSetting was found, which keeps the flag and the panel in
                // step.
                if (!isSettingOpened) {
                    // mở menu cài đặt , đổi icon thành hướng xuống
                    if (linearSetting != null) {
                        // The panel is made visible before slide_down starts so the animation
                        // plays on a shown view. The arrow rotation runs alongside it.
                        linearSetting.setVisibility(View.VISIBLE);
                        animationView(linearSetting, R.anim.slide_down, false);
                        animationView(arrowSetting, R.anim.rotate, false);
                        isSettingOpened = true;
                    }
                } else {
                    if (linearSetting != null) {
                        // hideOnEnd is true here, so the panel turns GONE only after slide_up
                        // finishes, not before the animation starts.
                        animationView(linearSetting, R.anim.slide_up, true);
                        animationView(arrowSetting, R.anim.re_rotate, false);
                        isSettingOpened = false;
                    }
                }
                break;
            case R.id.about: {
                // Stays empty if the package lookup fails, and the dialog then shows a blank
                // version.
                String versionName = "";
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                            0);
                    versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                AlertDialog aboutDialog =
                        new AlertDialog.Builder(this)
                                .setTitle("About")
                                .setMessage("Copyright by Sample Company\n" + " Version: " + versionName)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                aboutDialog.show();
            }
            break;
            default:
                break;
        }
    }

    File photoFile;
    private static final int SELECT_FILE = 6969;

    public void takePhoto() {
        // Needs an existing Pos-Avatar folder (created in onCreate) and an app that can handle the
        // capture intent. If no such app exists, nothing happens.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(MainActivity.this.
                getPackageManager()) != null) {
            // Reset so a failed createImageFile leaves null and the capture is skipped, rather
            // than reusing an earlier file.
            photoFile = null;
            try {
                photoFile = createImageFile();
                Log.d("", "onClick: " + photoFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(this,
                            this.getPackageName(), photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }
                // The camera app writes the full-size image into photoFile. onActivityResult then
                // reads the image from that path, not from the returned intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        }
    }

    private File createImageFile() throws IOException {
        // The prefix follows the pattern yyyyMMdd_HHmmss in the device's default time zone.
        // createTempFile appends random digits and ".jpg", so two shots in the same second still
        // get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/Pos-Avatar");
        return File.createTempFile(timeStamp, ".jpg", storageDir);
    }

    /**
     * Deletes everything inside the given directory but keeps the directory itself, so later
     * captures can still create files there. Any failure is only printed.
     */
    private void removeImage(File file) {
        try {
            FileUtils.cleanDirectory(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two request codes are routed here. CAMERA_REQUEST reads the file that takePhoto
        // prepared; SELECT_FILE reads the URI returned by the chooser.
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // nothing to upload when the photo's file was lost with the activity or can't be read
                if (photoFile == null) return;
                Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (photo == null) return;
                // Scales to exactly 1600x900 whatever the source shape. A 3000x4000 photo, for
                // example, is squeezed to 1600x900 with its aspect ratio not kept.
                Bitmap outUp = Bitmap.createScaledBitmap(photo, 1600, 900, true);
                byte[] bytes = getFileDataBitmap(outUp);
                Log.d("Avatar", "onActivityResult: OK");
                // The camera path sends the file's absolute path as the part's file name.
                uploadAvatar(photoFile.getAbsolutePath(), bytes);
                // Safe to run right after the upload is queued, because the JPEG bytes are already
                // in memory. It empties the whole Pos-Avatar folder, including this capture.
                removeImage(new File(Environment.getExternalStorageDirectory() + "/Pos-Avatar"));
            } else if (resultCode != RESULT_CANCELED)
                Toast.makeText(getApplicationContext(), "Rất tiếc, có lỗi xảy ra",
                        Toast.LENGTH_SHORT).show();
        } else if (requestCode == SELECT_FILE) {
            // Gallery results deliver a content URI in data. A null data means no image was
            // picked, and then nothing happens.
            Bitmap bm = null;
            if (data != null) {
                try {
                    Log.d("Avatar", "onActivityResult: OK " + data.getDataString());
                    bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Rất tiếc, có lỗi xảy ra",
                            Toast.LENGTH_SHORT).show();
                }
                // nothing to upload when the image could not be read
                if (bm == null) return;
                Bitmap outUp = Bitmap.createScaledBitmap(bm, 1600, 900, true);
                byte[] bytes = getFileDataBitmap(outUp);
                Log.d("Avatar", "onActivityResult: OK");
                // No file path exists for a gallery pick, so the current time in milliseconds is
                // used as the file name.
                uploadAvatar(System.currentTimeMillis() + "", bytes);
            }
        }
    }


    /**
     * Posts the JPEG bytes as a multipart "avatar" part, with the stored token as the
     * Authorization header. On success, the URL returned in "data" is shown and saved for the next
     * launch.
     */
    private void uploadAvatar(final String fileName, final byte[] bytes) {
        SharedPreferences pref = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE);
        final String token = pref.getString(Config.SHARE_PREF_TOKEN, "");
        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST,
                Config.URL + "mobile/v1/user/change-avatar", new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                // The body is parsed as JSON with "success", "data" and "msg" fields. A parse
                // failure is only printed, and the avatar stays unchanged.
                String sResponse = new String(response.data);
                Log.d("UploadAva", "onResponse: " + sResponse);
                try {
                    JSONObject jsonObject = new JSONObject(sResponse);
                    boolean success = jsonObject.getBoolean("success");
                    // The success branch downloads the new URL into imgAvatar and then stores the
                    // URL under SHARE_PREF_IMAGE, which onCreate reads on later launches.
                    if (success) {
                        //----------show ava---------------//
                        new DownloadImageTask(imgAvatar)
                                .execute(jsonObject.getString("data"));
                        //---------- save ava---------------//
                        SharedPreferences pref = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(Config.SHARE_PREF_IMAGE, jsonObject.getString("data"));
                        editor.commit();
                    } else {
                        // A rejected upload shows the server's "msg" text as a toast.
                        Toast.makeText(MainActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged. No message is shown to the user.
                Log.d("UploadAva", "onErrorResponse: " + error.getMessage());
                error.printStackTrace();
            }
        }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("avatar", new DataPart(fileName, bytes, "image/jpeg"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }
        };

        // Each attempt waits up to 5000 ms, and the default retry count and backoff multiplier
        // apply.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 into memory. The returned array is the whole upload
     * body for the avatar part.
     */
    private byte[] getFileDataBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        // Any image MIME type is accepted. The chooser lets the user pick which app supplies the
        // picture.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"),
                SELECT_FILE);
    }

    /**
     * Logs out by clearing the stored token, sending the logout request and stopping the socket
     * service. The login screen opens once the server replies or the request fails.
     */
    private void logOut() {
        SharedPreferences preferences = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE);
        // The token is read before it is blanked, so the logout request can still send it in its
        // Authorization header.
        final String token = preferences.getString(Config.SHARE_PREF_TOKEN, "");
        SharedPreferences.Editor editor = getSharedPreferences(Config.SHARE_PREF_LOGIN, MODE_PRIVATE).edit();
        editor.putString(Config.SHARE_PREF_TOKEN, "");
        editor.commit();
        JSONObject obj = new JSONObject();
        try {
            // Sends a fixed string value as the request's "timezone" field.
            obj.put("timezone", "420");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                Config.URL + "mobile/v1/logout", obj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("Json", "onResponse: " + response);
                try {
                    // If the reply has no "msg", getString throws before finish, and the user
                    // stays on this screen with the token already cleared.
                    Toast.makeText(MainActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Json", "onErrorResponse: " + error.getMessage());
                // A network or server error still finishes this screen and opens login, because
                // the token was already cleared locally.
                finish();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        // Passes 0 as the timeout, with the default retry count and backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
        // Stops the socket service right after queuing the request. It does not wait for the
        // server's reply.
        stopService(new Intent(this, SocketService.class));
    }

    /**
     * Downloads one image URL in the background and sets the result on the given avatar view. On
     * success it also updates avaBitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        CircleImageView bmImage;

        public DownloadImageTask(CircleImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is read.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                // Any failure to open the URL or to decode the stream leaves bitmap null.
                // onPostExecute then shows the default avatar.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // failed download falls back to the default avatar
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread. avaBitmap changes only on success, so a failed download keeps the
         * previous bitmap for the review dialog.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                avaBitmap = result;
                bmImage.setImageBitmap(result);
            } else bmImage.setBackgroundResource(R.drawable.user_avatar_default);
        }
    }

    /**
     * Plays an animation resource on a view. When it ends, the view is set GONE if hideOnEnd is
     * true, otherwise VISIBLE.
     */
    public void animationView(final View v, final int animId, final boolean hideOnEnd) {
        Animation anim = AnimationUtils.loadAnimation(this, animId);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set only when the animation ends, so a hiding animation stays
                // visible while it plays.
                if (hideOnEnd) {
                    v.setVisibility(View.GONE);
                } else v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(anim);
    }
}
