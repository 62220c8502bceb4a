/*
 * Listener with five argument-free methods, one for each kind of socket event.
 */
package com.fenratix.posfinance.Socket;

public interface SocketCallBack {
    void onOrder();
    void onBooking();
    void onUpdateWelcome();
    void onWelcome();
    void onUpdateBooking();
}
