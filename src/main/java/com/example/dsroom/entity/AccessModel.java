package com.example.dsroom.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A stored account: its id and access token. */
@Entity(tableName = "access")
public class AccessModel {
    @PrimaryKey
    public int id;
    @NonNull
    public String token;

    public AccessModel(int id, @NonNull String token) {
        this.id = id;
        this.token = token;
    }
}
