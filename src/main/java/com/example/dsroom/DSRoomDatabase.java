/*
 * Room database over the access, user and profile tables, one DAO each; DSManagerDb builds and
 * holds it.
 */
package com.example.dsroom;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.example.dsroom.dao.AccessDao;
import com.example.dsroom.dao.UserDao;
import com.example.dsroom.dao.UserProfileDao;
import com.example.dsroom.entity.AccessModel;
import com.example.dsroom.entity.ProfileModel;
import com.example.dsroom.entity.UserModel;

/**
 * At version 1 with no exported schema; changing an entity requires a higher version and a
 * migration.
 */
@Database(entities = {AccessModel.class, UserModel.class, ProfileModel.class}, version = 1, exportSchema = false)
public abstract class DSRoomDatabase extends RoomDatabase {
    public abstract AccessDao accessDao();

    public abstract UserDao userDao();

    public abstract UserProfileDao userProfileDao();
}
