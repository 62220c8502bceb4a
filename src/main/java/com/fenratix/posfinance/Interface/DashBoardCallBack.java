/*
 * Listener contract with one click handler for each of four dashboard actions.
 */
package com.fenratix.posfinance.Interface;

public interface DashBoardCallBack {
    void onClickOrder();
    void onClickBooking();
    void onClickWelcome();
    void onClickIncome();
}
