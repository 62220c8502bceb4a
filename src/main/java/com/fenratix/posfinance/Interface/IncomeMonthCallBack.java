/*
 * Single-method click listener that takes no arguments and returns nothing.
 */
package com.fenratix.posfinance.Interface;

public interface IncomeMonthCallBack {
    void onClick();
}
