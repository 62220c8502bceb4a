/*
 * Robolectric tests of three account jobs built on the PosAppTestBase helpers: uploading an avatar
 * from the picker and from the camera, switching the language, and changing the password before
 * signing out. Each test drives MainActivity by clicking its views and answers started activities
 * with shadowed results. It then polls with waitFor until the asynchronous reply shows up in a
 * view, a toast or SharedPreferences.
 */
package com.fenratix.posfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenratix.posfinance.Socket.SocketService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends PosAppTestBase {

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes, used as the picked and the
     * captured image.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The avatar opens a PopupWindow; the item is looked up in the most recent popup's content
     * view, so this must follow the click that opened it.
     */
    static void avatarMenu(MainActivity main, int item) {
        main.findViewById(R.id.imgAvatar).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
    }

    static boolean showsAvatar(ImageView view) {
        Drawable shown = view.getDrawable();
        // A width of 1600 matches neither test PNG (320 and 200 wide), so passing means the view
        // shows a bitmap other than the picked bytes at their own size.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 1600;
    }

    @Test
    public void avatarIsUploadedFromTheLibraryOrTheCameraAndReviewed() throws Exception {
        startSocketService(); // as MainActivity.onResume does: its reading must not hold up the download
        MainActivity main = signIn();
        settle();
        SharedPreferences pref = main.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The chooser's result carries only the Uri; the bytes behind it come from this registered
        // stream.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(320, 180)));
        avatarMenu(main, R.id.chooseFromLibrary);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the uploaded avatar", () -> showsAvatar(main.findViewById(R.id.imgAvatar)));
        // The first upload's saved image path ends in /avatar/0 and the second in /avatar/1, so
        // the suffix tells which upload was stored.
        assertTrue(pref.getString(Config.SHARE_PREF_IMAGE, "").endsWith("/avatar/0"));

        avatarMenu(main, R.id.reviewAva);
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(showsAvatar(review.findViewById(R.id.dialogAvaReview)));

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent has a handler to
        // resolve to.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(capture, camera);
        avatarMenu(main, R.id.takePhoto);
        Intent photo = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write through a content Uri under this package's authority that
        // names photoFile, not through a file path.
        assertEquals("content://com.fenratix.posfinance/avatar/" + main.photoFile.getName(), output.toString());
        try (FileOutputStream out = new FileOutputStream(main.photoFile)) {
            // Writes the image into photoFile before the result arrives, as a camera app would
            // through EXTRA_OUTPUT; the result Intent is null because the photo travels by the
            // file.
            out.write(png(200, 100));
        }
        shadowOf(main).receiveResult(photo, Activity.RESULT_OK, null);
        waitFor("the photo's upload", () -> pref.getString(Config.SHARE_PREF_IMAGE, "").endsWith("/avatar/1"));

        // the activity was made again while the camera was open: it no longer knows the photo's file
        Robolectric.buildActivity(MainActivity.class).setup().get().onActivityResult(1888, Activity.RESULT_OK, null);
        settle();
        // The path still ending in /avatar/1 shows that a result with no known photo file started
        // no further upload.
        assertTrue(pref.getString(Config.SHARE_PREF_IMAGE, "").endsWith("/avatar/1"));
    }

    static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity next(Activity activity) {
        // Builds the MainActivity that the given activity last started, from that very Intent, so
        // any extras it carries reach the new instance.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void languageSwitchesToVietnameseAndBackAndLoginKeepsIt() throws Exception {
        MainActivity main = signIn();
        settle();
        main.findViewById(R.id.changeLanguage).performClick();
        MainActivity vietnamese = next(main);
        assertEquals("Trang chủ", label(vietnamese, R.id.txt9));
        settle();
        // Clearing the token makes LoginActivity show its form instead of forwarding, so the
        // button's text proves the saved language outlives the sign-out.
        vietnamese.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).edit().putString(Config.SHARE_PREF_TOKEN, "").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Đăng nhập", ((TextView) login.findViewById(R.id.btnLogin)).getText().toString());

        vietnamese.findViewById(R.id.changeLanguage).performClick();
        assertEquals("Dashboard", label(next(vietnamese), R.id.txt9));
        settle();
    }

    static void changePassword(MainActivity main, String oldPassword, String newPassword) throws Exception {
        main.findViewById(R.id.changePassword).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        ((EditText) change.findViewById(R.id.edtOldPassword)).setText(oldPassword);
        ((EditText) change.findViewById(R.id.edtNewPassword)).setText(newPassword);
        // Reset so waitFor sees only the toast this answer produces, not one left from an earlier
        // step.
        ShadowToast.reset();
        change.findViewById(R.id.btnChangePassword).performClick();
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void passwordChangesOnlyWithTheOldOneAndSignOutEndsTheSession() throws Exception {
        MainActivity main = signIn();
        settle();
        changePassword(main, "not-it", "fresh-one");
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        changePassword(main, PASSWORD, "fresh-one");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

        // Kept so the test can check afterwards that the server no longer accepts it.
        String token = main.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).getString(Config.SHARE_PREF_TOKEN, "");
        main.findViewById(R.id.signOut).performClick();
        settle();
        // The default "x" tells an emptied token from a removed one: sign-out must leave an empty
        // string.
        assertEquals("", main.getSharedPreferences(Config.SHARE_PREF_LOGIN, 0).getString(Config.SHARE_PREF_TOKEN, "x"));
        assertEquals(SocketService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // A raw HTTP call outside Volley with the old token must be refused with 401.
        HttpURLConnection call = (HttpURLConnection) new URL(Config.URL + "mobile/v1/order/list-order").openConnection();
        call.setRequestProperty("Authorization", token);
        call.setDoOutput(true);
        call.getOutputStream().write("{\"dateTime\":\"2026-01-01 10:00\"}".getBytes("UTF-8"));
        assertEquals(401, call.getResponseCode());

        // The old password no longer works and the new one does.
        LoginActivity login = submitLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), PASSWORD);
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        submitLogin(login, "fresh-one");
        waitFor("the sign-in", login::isFinishing);
    }
}
