/*
 * Reads one user row, null when the table is empty, and stores one, replacing any row with the
 * same userId.
 */
package com.example.dsroom.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.dsroom.entity.UserModel;

@Dao
public interface UserDao {
    @Query("SELECT * FROM user LIMIT 1")
    UserModel getUser();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(UserModel user);
}
