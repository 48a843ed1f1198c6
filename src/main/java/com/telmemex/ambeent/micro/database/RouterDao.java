/*
 * Room access to the routers table: a live lookup by MAC, a replacing insert and two column
 * updates keyed by MAC.
 */
package com.telmemex.ambeent.micro.database;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface RouterDao {

    /**
     * Emits null while no router with that MAC is stored, and again on every change of the table.
     */
    @Query("SELECT * FROM routers WHERE macAddress = :macAddress LIMIT 1")
    LiveData<RouterEntity> getRouterByMacAddress(String macAddress);

    /**
     * REPLACE deletes the row with the same MAC and inserts the new one, so any field left null in
     * the new entity is lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertRouter(RouterEntity router);

    /**
     * Like updateRouterModel, this changes no row when the MAC is not stored, so both updates only
     * take effect after insertRouter.
     */
    @Query("UPDATE routers SET username = :username, password = :password WHERE macAddress = :macAddress")
    void updateRouterCredentials(String macAddress, String username, String password);

    @Query("UPDATE routers SET model = :model WHERE macAddress = :macAddress")
    void updateRouterModel(String macAddress, String model);
}
