/*
 * Listener with one method that is handed a JSONObject message.
 */
package com.fenratix.posfinance.Socket;

import org.json.JSONObject;

public interface BookingSocket {
    void onUpdate(JSONObject mess);
}
