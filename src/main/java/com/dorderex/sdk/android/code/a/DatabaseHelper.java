/*
 * Opens the DordeRex.db SQLite database through SQLiteOpenHelper. It creates the game and message
 * tables from the DatabaseContracts names on first open, and alters the message table when the
 * schema reaches version 3. SQLiteOpenHelper decides on first access whether to call onCreate or
 * onUpgrade by comparing the stored version with DATABASE_VERSION.
 */
package com.dorderex.sdk.android.code.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderex.sdk.android.code.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "DordeRex.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing installs, and onUpgrade only
     * has a step for reaching 3.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String CREATE_GAME_TABLE =
            "create table " + DatabaseContracts.GameColumns.TABLE_NAME + "("
                    + DatabaseContracts.GameColumns._ID + " integer primary key autoincrement,"
                    + DatabaseContracts.GameColumns.GAME_ID   + " integer null," // 游戏id
                    + DatabaseContracts.GameColumns.NAME  + " varchar null," // 游戏名称
                    + DatabaseContracts.GameColumns.ICON + " varchar not null," // 游戏图标
                    + DatabaseContracts.GameColumns.PLAYED + " boolean," // 是否玩过
                    + DatabaseContracts.GameColumns.RANKED + " boolean," // 是否上过榜
                    + DatabaseContracts.GameColumns.UID + " integer not null" // 登录用户id
                    + ")";

    private static final String CREATE_MESSAGE_TABLE =
            "create table " + DatabaseContracts.MessageColumns.TABLE_NAME + "("
                    + DatabaseContracts.MessageColumns.MAIL_ID + " integer primary key,"
                    + DatabaseContracts.MessageColumns.MAIL_TYPE + " integer not null," // 消息类型
                    + DatabaseContracts.MessageColumns.TITLE + " varchar null," // 消息标题
                    + DatabaseContracts.MessageColumns.CONTENT + " varchar null," // 消息内容
                    + DatabaseContracts.MessageColumns.TIME + " integer null," // 消息时间
                    + DatabaseContracts.MessageColumns.ICON + " varchar null," // 游戏图标
                    + DatabaseContracts.MessageColumns.ATTACHMENT + " boolean," // 是否有附件
                    + DatabaseContracts.MessageColumns.UID + " integer not null," // 登录用户id
                    + DatabaseContracts.MessageColumns.TIMESTAMP + " integer," // 时间戳
                    + DatabaseContracts.MessageColumns.READED + " boolean" // 是否已读
                    + ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Both tables are created in one transaction. If either statement throws, the exception is
        // swallowed and setTransactionSuccessful is skipped, so endTransaction does not commit the
        // tables.
        db.beginTransaction();
        try {
            db.execSQL(CREATE_GAME_TABLE);
            db.execSQL(CREATE_MESSAGE_TABLE);
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log("Upgrade Database, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // Only the target version is checked, so an upgrade from 1 or from 2 adds the timestamp
        // column and then deletes every message row, since delete with a null where clause removes
        // all rows. Databases first created at version 3 never reach this, because
        // CREATE_MESSAGE_TABLE already has timestamp.
        if (newVersion == 3) {
            db.execSQL("alter table " + DatabaseContracts.MessageColumns.TABLE_NAME +
                    " add " + DatabaseContracts.MessageColumns.TIMESTAMP + " integer");

            Logger.log("delete mailList");
            db.delete(DatabaseContracts.MessageColumns.TABLE_NAME, null, null);
        }
    }
}
