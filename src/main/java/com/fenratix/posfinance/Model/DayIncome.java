/*
 * Immutable record of one date's income amount and expense, both floats, with the date kept as an
 * unparsed string.
 */
package com.fenratix.posfinance.Model;

public class DayIncome {
    float amount;
    float expense;
    String date;

    public DayIncome(float amount, float expense, String date) {
        this.amount = amount;
        this.expense = expense;
        this.date = date;
    }

    public float getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public float getExpense() {
        return expense;
    }
}
