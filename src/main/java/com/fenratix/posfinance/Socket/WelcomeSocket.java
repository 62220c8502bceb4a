/*
 * Callback the service fills in to send JSON messages over its socket.
 */
package com.fenratix.posfinance.Socket;

import org.json.JSONObject;

public interface WelcomeSocket {
    void onApprove(JSONObject jsonObject);
}
