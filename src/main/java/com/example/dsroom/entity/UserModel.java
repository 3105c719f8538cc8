/*
 * Room row of the user table, keyed by userId so UserDao's replacing insert overwrites that user's
 * tokens; UserWrapper fills it from a backend response, a request and a third-party token.
 */
package com.example.dsroom.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The signed-in user's session. */
@Entity(tableName = "user")
public class UserModel {
    @PrimaryKey
    @NonNull
    public String userId;
    @NonNull
    public String token;
    @NonNull
    public String tokenThirdParty;

    public UserModel(@NonNull String userId, @NonNull String token, @NonNull String tokenThirdParty) {
        this.userId = userId;
        this.token = token;
        this.tokenThirdParty = tokenThirdParty;
    }
}
