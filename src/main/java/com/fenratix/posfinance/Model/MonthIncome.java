/*
 * Groups one month's day incomes with totals for amount, expense and profit. Each total is stored
 * exactly as the caller passes it, and month and year are filled in separately through setters.
 */
package com.fenratix.posfinance.Model;

import java.util.GregorianCalendar;
import java.util.List;

public class MonthIncome {
    GregorianCalendar date;
    List<DayIncome> list;
    float amount;
    float expense;
    /**
     * Taken as given; it is not computed from amount and expense.
     */
    float profit;
    /**
     * Stays 0 until setMonth or setYear is called, since the constructor does not set month or
     * year.
     */
    int month;
    int year;

    public MonthIncome(GregorianCalendar date, List<DayIncome> list, float amount, float expense, float profit) {
        this.date = date;
        this.list = list;
        this.amount = amount;
        this.expense = expense;
        this.profit = profit;
    }

    public GregorianCalendar date() {
        return date;
    }

    public List<DayIncome> getList() {
        return list;
    }

    public float getAmount() {
        return amount;
    }

    public float getExpense() {
        return expense;
    }

    public float getProfit() {
        return profit;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
