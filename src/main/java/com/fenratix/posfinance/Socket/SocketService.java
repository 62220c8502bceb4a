/*
 * Keeps one long-lived TCP connection to the push server and turns its messages into notifications
 * and screen refreshes. Each start connects when the static socket is null: a background task
 * opens the socket, registers with the stored license, then runs the reader loop on its own thread
 * until the connection fails. The loop reads one JSON object per line and, by action and module,
 * posts a notification and calls the static callback. Start also installs writers that the booking
 * and welcome screens use to send JSON lines over the same socket.
 */
package com.fenratix.posfinance.Socket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenratix.posfinance.Config;
import com.fenratix.posfinance.Fragment.BookingCusFragment;
import com.fenratix.posfinance.Fragment.WelcomeFragment;
import com.fenratix.posfinance.MainActivity;
import com.fenratix.posfinance.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Iterator;

import org.json.JSONObject;

public class SocketService extends Service {
    /**
     * Shared by the reader, the writer threads and onDestroy; null means there is no connection,
     * and onStartCommand reconnects only in that case.
     */
    public static Socket socket;
    boolean isBug = false;
    Handler handler;
    /**
     * Set by whichever screen wants live refreshes; each use below checks for null, since messages
     * can arrive when no screen is listening.
     */
    public static SocketCallBack callBack;
    /**
     * Never started as a thread of its own: AsyncThread calls run() directly, so this loop
     * occupies that background task until the connection ends, and then closes and nulls the
     * socket so the next start reconnects.
     */
    Thread rThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while (true){
                    Log.d("ClientActivity", "Waiting: ");
                    InputStream inFromServer = socket.getInputStream();
                    DataInputStream in = new DataInputStream(inFromServer);
                    // Blocks until a newline-terminated message arrives. Each line must be one
                    // whole JSON object with an action field, or the loop leaves through the
                    // catch.
                    String message = in.readLine();
                    Log.d("ClientActivity", "Message: "+message);
                    JSONObject jsonObject = new JSONObject(message);
                    String action = jsonObject.getString("action");
                    // Insert messages always post a notification, then call the callback if one is
                    // set. The action is matched ignoring case here but exactly for update.
                    if(action.equalsIgnoreCase("insert")){
                        // The key walk only looks for module. After a handled module value the
                        // break stops the scan, and an unknown module value is ignored.
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if(key.equalsIgnoreCase("module")){
                                if(jsonObject.getString(key).equals("booking")){
                                    String msg = jsonObject.getString("msg");
                                    // Each module uses one fixed number as both the notification
                                    // id and the pending-intent request code, so a newer message
                                    // replaces the older one for that module.
                                    sendNotification(getApplicationContext(),1502,getApplicationContext().getResources().getString(R.string.noti),msg);
                                    if(callBack!=null){
                                        callBack.onBooking();
                                    }
                                    break;
                                }
                                else if(jsonObject.getString(key).equals("order")){
                                    String msg = jsonObject.getString("msg");
                                    sendNotification(getApplicationContext(),1995,getApplicationContext().getResources().getString(R.string.noti),msg);
                                    if(callBack!=null){
                                        callBack.onOrder();
                                    }
                                    break;
                                }
                                else if(jsonObject.getString(key).equals("welcome")){
                                    String msg = jsonObject.getString("msg");
                                    sendNotification(getApplicationContext(),1234,getApplicationContext().getResources().getString(R.string.noti),msg);
                                    if(callBack!=null){
                                        callBack.onWelcome();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    else if(action.equals("update")){
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if(key.equalsIgnoreCase("module")){
                                if(jsonObject.getString(key).equals("booking")){
                                    if(callBack!=null){
                                        callBack.onUpdateBooking();
                                        String msg = jsonObject.getString("msg");
                                        sendNotification(getApplicationContext(),1502,getApplicationContext().getResources().getString(R.string.noti),msg);
                                    }
                                    break;
                                }
                                else if(jsonObject.getString(key).equals("order")){
                                    if(callBack!=null){
                                        callBack.onOrder();
                                        String msg = jsonObject.getString("msg");
                                        sendNotification(getApplicationContext(),1995,getApplicationContext().getResources().getString(R.string.noti),msg);
                                    }
                                    break;
                                }
                                else if(jsonObject.getString(key).equals("welcome")){
                                    if(callBack!=null){
                                        callBack.onUpdateWelcome();
                                        String msg = jsonObject.getString("msg");
                                        sendNotification(getApplicationContext(),1234,getApplicationContext().getResources().getString(R.string.noti),msg);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                try{
                    e.printStackTrace();
                    // the connection is over (a null line when the server closed it): the next start connects again
                    if (socket != null) socket.close();
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                socket = null;
            }
        }
    });
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connects only when no socket exists; a live connection already has its reader running.
        if(socket==null){
            AsyncThread asyncThread = new AsyncThread();
            asyncThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Installed again on every start so the fragments send through this service. Each message
        // goes out on a new thread because Android forbids network writes on the main thread.
        BookingCusFragment.bookingSocket = new BookingSocket() {
            @Override
            public void onUpdate(final JSONObject mess) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            OutputStream outToServer = socket.getOutputStream();
                            PrintWriter pw = new PrintWriter(outToServer);
                            // println ends the message with a newline, the same line-per-message
                            // form the reader expects and the register message uses.
                            pw.println(mess);
                            pw.flush();
                        } catch (Exception e) { // also when there is no connection: the socket is null
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
        WelcomeFragment.welcomeSocket = new WelcomeSocket() {
            @Override
            public void onApprove(final JSONObject mess) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            OutputStream outToServer = socket.getOutputStream();
                            PrintWriter pw = new PrintWriter(outToServer);
                            pw.println(mess);
                            pw.flush();
                        } catch (Exception e) { // also when there is no connection: the socket is null
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
        // Sticky, so the system recreates the service after killing it, and that new start
        // connects again.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        handler = new Handler();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SocketService", "onDestroy: ");
        try {
            // The socket stays null when the connection was never established
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Builds a notification that opens MainActivity when tapped, with the extra stored under noti.
     * The same number is the request code and the notification id. FLAG_UPDATE_CURRENT makes a
     * repeated request code refresh the stored extras instead of keeping the old ones.
     */
    public void sendNotification(Context context,int extra,String title,String content) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("noti",extra);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, extra /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"notify_001")
                .setPriority(Notification.PRIORITY_LOW)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .addAction(R.drawable.order_bg1, "Show details", pendingIntent);
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel with the builder's channel id; creating a
        // channel that already exists changes nothing, so calling this each time has no effect
        // after the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notifyMgr.createNotificationChannel(channel);
        }
        notifyMgr.notify(extra,mBuilder.build());
    }

    /**
     * Connects off the main thread and then becomes the reader; doInBackground returns only when
     * the connection ends or fails to open.
     */
    public class AsyncThread extends AsyncTask<String,String,String>{
        public static final String SERVER_IP = "pos-server.example";
        public static final int SERVER_PORT = 1336;
        private final String TAG = "AsyncThread";
        @Override
        protected String doInBackground(String... PARAMS) {
            try {
                Log.i("ClientActivity", "Connecting...");
                // If this throws, socket stays null and the next start tries again.
                socket = new Socket(SERVER_IP, SERVER_PORT);
                socket.setKeepAlive(true);
                final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(Config.SHARE_PREF_LOGIN, Context.MODE_PRIVATE);
                final String license = sharedPreferences.getString(Config.SHARE_PREF_LICENSE, "");
                Log.i("ClientActivity", "Sending command.");
                OutputStream outToServer = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(outToServer);
                // Registration is the first line sent. The license is placed into the JSON text as
                // it is, and it is empty when none is stored.
                String info = "{\"action\":\"register\",\"data\":\"" + license + "\"}";
                pw.println(info);
                pw.flush();
                Log.i("ClientActivity", "Sent register command.");
                // The loop runs once: if the socket is connected, the reader runs on this task's
                // thread.
                int t = 1;
                for (int i = 0; i < t; i++) {
                    if (socket.isConnected()) {
                        rThread.run();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "DONE";
        }
    }
}
