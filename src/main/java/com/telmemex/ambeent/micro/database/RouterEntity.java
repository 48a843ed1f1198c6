package com.telmemex.ambeent.micro.database;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A router known to the app, keyed by its MAC address (BSSID). Username and password are the
 * admin credentials the user gave for it, null until then.
 */
@Entity(tableName = "routers")
public class RouterEntity {

    @PrimaryKey
    @NonNull
    private String macAddress;

    private String brand;

    private String model;

    private String username;

    private String password;

    /**
     * Keeps the given String object itself: AppRepository.saveRouter compares it with == against
     * the MAC it is waiting for.
     */
    public RouterEntity(@NonNull String macAddress) {
        this.macAddress = macAddress;
    }

    @NonNull
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(@NonNull String macAddress) {
        this.macAddress = macAddress;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
