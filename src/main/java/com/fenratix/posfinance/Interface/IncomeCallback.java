/*
 * Single-method listener called on a click, with no arguments or result.
 */
package com.fenratix.posfinance.Interface;

public interface IncomeCallback {
    void onClick();
}
