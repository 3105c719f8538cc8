/*
 * Room row of the profile table, keyed by userId so the replacing insert in UserProfileDao
 * overwrites a same-id profile; all three columns reject null.
 */
package com.example.dsroom.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The user's profile. */
@Entity(tableName = "profile")
public class ProfileModel {
    @PrimaryKey
    @NonNull
    public String userId;
    @NonNull
    public String name;
    @NonNull
    public String email;

    public ProfileModel(@NonNull String userId, @NonNull String name, @NonNull String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
