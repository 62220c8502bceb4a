/*
 * Room data access for the order table: reads orders with a date later than a given value,
 * bulk-inserts a list, and deletes every row.
 */
package com.fenratix.posfinance.Database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface OrderDao {
    @Query("SELECT * from `order` WHERE date > :date")
    List<Order> getAll(long date);

    @Insert
    void insert(List<Order> data);

    @Query("DELETE FROM `order`")
    void delete();
}
