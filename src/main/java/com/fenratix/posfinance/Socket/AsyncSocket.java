/*
 * Sends one JSON message over an already open socket on an AsyncTask background thread, which
 * keeps the network write off the calling thread.
 */
package com.fenratix.posfinance.Socket;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class AsyncSocket extends AsyncTask<String,String,String> {
    Socket socket;
    JSONObject mess;
    public AsyncSocket(Socket socket, JSONObject mess){
        this.socket = socket;
        this.mess = mess;
    }
    @Override
    protected String doInBackground(String... PARAMS) {
        try {
            OutputStream outToServer = socket.getOutputStream();
            PrintWriter pw = new PrintWriter(outToServer);
            // Writes the object's JSON text followed by a line separator, and leaves the socket
            // open afterwards.
            pw.println(mess);
            pw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "DONE";
    }
}
