/*
 * Describes one service entry with its name and price kept as text, plus optional date, time,
 * salary and tip strings.
 */
package com.fenratix.posfinance.Model;

public class Service {
    int id;
    String name;
    String date;
    String time;
    String price;
    String salary;
    String tip;

    public Service(int id, String name, String date, String time, String price) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.time = time;
        this.price = price;
    }

    /**
     * Leaves date and time null. setDate can fill the date later; nothing here sets time.
     */
    public Service(int id, String name, String price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Parses the stored text on each call, so "12.5" gives 12.5f. Text that is not a number throws
     * NumberFormatException.
     */
    public float getPriceForCaculating() {
        return Float.parseFloat(price);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    /**
     * Null until setSalary is called, with either constructor.
     */
    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
