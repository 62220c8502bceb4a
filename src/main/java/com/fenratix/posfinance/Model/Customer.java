/*
 * Plain data holder for a customer. The id, name, phone, type and list of Service entries are
 * fixed at construction, while the worker name and status can be changed later through setters.
 */
package com.fenratix.posfinance.Model;

import java.util.List;

public class Customer {
    int id;
    String name;
    String workerName;
    List<Service> list;
    String phone;
    int status;
    int type;

    /**
     * Leaves workerName null and status 0 until their setters are called.
     */
    public Customer(int id, String name, List<Service> list, String phone,int type) {
        this.id = id;
        this.name = name;
        this.list = list;
        this.phone = phone;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Service> getList() {
        return list;
    }

    public String getPhone() {
        return phone;
    }

    public String getWorkerName() {
        return workerName;
    }

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
