/*
 * Reads one profile row, null when none is stored, and saves one, replacing any row with the same
 * userId.
 */
package com.example.dsroom.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.dsroom.entity.ProfileModel;

@Dao
public interface UserProfileDao {
    @Query("SELECT * FROM profile LIMIT 1")
    ProfileModel getUserProfile();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ProfileModel profile);
}
