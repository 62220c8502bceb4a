/*
 * Immutable per-worker record that pairs an id and name with an int ticket value and float tip and
 * amount figures, all set once in the constructor and only read afterwards.
 */
package com.fenratix.posfinance.Model;

public class Worker {
    int id;
    String name;
    int ticket;
    float tip;
    float amount;

    public Worker(int id, String name, int ticket, float tip, float amount) {
        this.id = id;
        this.name = name;
        this.ticket = ticket;
        this.tip = tip;
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTicket() {
        return ticket;
    }

    public float getTip() {
        return tip;
    }

    public float getAmount() {
        return amount;
    }
}
