/*
 * Click listener without arguments; each implementer decides what the click does.
 */
package com.fenratix.posfinance.Interface;

public interface MenuCallBack {
    void onClick();
}
