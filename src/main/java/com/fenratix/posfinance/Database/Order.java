/*
 * Room entity for the table "order", keyed by an int id, with a long date column.
 */
package com.fenratix.posfinance.Database;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "order")
public class Order {
    @PrimaryKey
    public int id;
    public long date;
}
