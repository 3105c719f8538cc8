/*
 * Lists all access rows and stores one, replacing any existing row with the same id, so saving
 * again overwrites its token.
 */
package com.example.dsroom.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.example.dsroom.entity.AccessModel;

import java.util.List;

@Dao
public interface AccessDao {
    @Query("SELECT * FROM access")
    List<AccessModel> getAllAccess();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AccessModel access);
}
