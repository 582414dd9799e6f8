/*
 * Reads and writes game and mail records per uid in the local SQLite database. Most methods open a
 * fresh DatabaseHelper and close the database before returning. The configured game's ranked flag
 * and the highest mail id seen are also copied into UserPrefs. Mail expiry is stored as an
 * absolute second count when saved and checked when queried, and expired rows are deleted at that
 * point. getDatabaseVersion opens the database file directly, read-only, to report its stored
 * version.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.dorderex.sdk.android.code.a.DatabaseHelper;
import com.dorderex.sdk.android.code.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据都存储到数据库中
 *
 */
class LocalDataStore {

    public static List<Agentd.ACGameRefer> queryGames(Context context, int uid) {
        SQLiteDatabase dbReader = new DatabaseHelper(context).getReadableDatabase();
        String columns[] = {"gameId", "icon", "played", "ranked", "name"};
        List<Agentd.ACGameRefer> games = new ArrayList<>();
        // The bare played condition keeps only rows whose played value is non-zero, so games never
        // played are left out.
        Cursor cursor = dbReader.query("game", columns, "uid=? and played", new String[]{String.valueOf(uid)}, null, null, null);
        while (cursor.moveToNext()) {
            Agentd.ACGameRefer game = new Agentd.ACGameRefer();
            game.gameId = cursor.getInt(cursor.getColumnIndexOrThrow("gameId"));
            game.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            game.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            // Booleans written through ContentValues are stored as 1 for true, which is why each
            // flag is compared with 1.
            game.played = cursor.getInt(cursor.getColumnIndexOrThrow("played")) == 1;
            game.ranked = cursor.getInt(cursor.getColumnIndexOrThrow("ranked")) == 1;
            games.add(game);
        }
        cursor.close();
        dbReader.close();
        return games;
    }

    public static void saveGames(Context context, List<Agentd.ACGameRefer> games, int uid) {
        SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
        for (Agentd.ACGameRefer game : games) {
            ContentValues values = new ContentValues();
            values.put("gameId", game.gameId);
            values.put("name", game.name);
            values.put("icon", game.icon);
            values.put("played", game.played);
            values.put("uid", uid);
            values.put("ranked", game.ranked);
            // Only the row for the configured game also updates the ranked preference. Every game
            // in the list is inserted regardless.
            if (game.gameId == SdkConfig.getInstance().getGameNumber()) {
                Logger.info("gameId==" + game.gameId + "，ranked==" + game.ranked);
                UserPrefs.putBoolean(context, "ranked", game.ranked);
            }
            dbWriter.insert("game", "", values);
        }
        dbWriter.close();
    }

    /**
     * Touches no database. It only copies the configured game's ranked flag into UserPrefs,
     * stopping at the first match; a list without that game leaves the preference unchanged.
     */
    public static void updateRanked(Context context, List<Agentd.ACGameRefer> games) {
        for (Agentd.ACGameRefer game : games) {
            if (game.gameId == SdkConfig.getInstance().getGameNumber()) {
                Logger.info("gameId==" + game.gameId + "，ranked==" + game.ranked);
                UserPrefs.putBoolean(context, "ranked", game.ranked);
                break;
            }
        }
    }

    /**
     * Removes only the given uid's game rows.
     */
    public static void deleteGames(Context context, int uid) {
        SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
        dbWriter.delete("game", "uid=?", new String[]{String.valueOf(uid)});
        dbWriter.close();
    }

    public static List<Agentd.ACMailBrief> queryMails(Context context, int uid) {
        SQLiteDatabase dbReader = new DatabaseHelper(context).getReadableDatabase();
        String columns[] = {"mailId", "mailType", "title", "content",
                "time", "icon", "attachment", "readed", "timestamp"};
        List<Agentd.ACMailBrief> mails = new ArrayList<>();
        // Every mail of the uid is read, expired ones included, and those are filtered out in the
        // loop.
        Cursor cursor = dbReader.query("message", columns, "uid=?", new String[]{String.valueOf(uid)}, null, null, null);
        while (cursor.moveToNext()) {
            int timestamp = cursor.getInt(cursor.getColumnIndexOrThrow("timestamp"));
            int mailId = cursor.getInt(cursor.getColumnIndexOrThrow("mailId"));
            // A timestamp of 0 means the mail never expires. The stored value is in seconds, so it
            // is widened to milliseconds with a long multiply; for example 4,600 becomes 4,600,000
            // ms. An expired row is deleted from the table as well as skipped.
            if (timestamp != 0 && timestamp * 1000L <= System.currentTimeMillis()) {
                // 邮件已经过期
                deleteMail(context, mailId);
                continue;
            }
            Agentd.ACMailBrief mail = new Agentd.ACMailBrief();
            mail.mailId = mailId;
            mail.mailType = cursor.getInt(cursor.getColumnIndexOrThrow("mailType"));
            mail.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            mail.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            mail.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            mail.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            mail.attachment = cursor.getInt(cursor.getColumnIndexOrThrow("attachment")) == 1;
            mail.readed = cursor.getInt(cursor.getColumnIndexOrThrow("readed")) == 1;
            mails.add(mail);
        }
        cursor.close();
        dbReader.close();
        return mails;
    }

    public static void saveMails(Context context, List<Agentd.ACMailBrief> mails, int uid) {
        // An empty or null list returns before the database or the stored max id is touched.
        if (mails == null || mails.size() <= 0) {
            return;
        }
        SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
        // The running maximum starts from the stored value, so it never goes down. It counts every
        // mail in the list, including ones whose insert adds no row.
        int maxMailId = UserPrefs.getInt(context, "max_mail_id", 0);
        for (Agentd.ACMailBrief mail : mails) {
            ContentValues values = new ContentValues();
            if (mail.mailId > maxMailId) {
                maxMailId = mail.mailId;
            }
            values.put("mailId", mail.mailId);
            values.put("mailType", mail.mailType);
            values.put("title", mail.title);
            values.put("content", mail.content);
            values.put("time", mail.time);
            values.put("icon", mail.icon);
            values.put("attachment", mail.attachment);
            values.put("readed", mail.readed);
            values.put("uid", uid);
            int timestamp = 0;
            // remainTime is a relative number of seconds and is turned into an absolute epoch
            // second. With remainTime 3600 and a clock at 1,000 s, the stored timestamp is 4,600.
            // A zero or negative remainTime stores 0, meaning no expiry.
            if (mail.remainTime > 0) {
                timestamp = (int) (mail.remainTime + System.currentTimeMillis() / 1000L);
                Logger.info("remainTime==" + mail.remainTime + " timestamp==" + timestamp);
            }
            values.put("timestamp", timestamp);
            // A failed insert for one mail does not stop the loop, so the remaining mails are
            // still saved.
            try {
                dbWriter.insert("message", "", values);
            } catch (SQLiteConstraintException e) {
                // 不需要重复的信息
            }
        }
        UserPrefs.putInt(context, "max_mail_id", maxMailId);
        dbWriter.close();
    }

    public static void markMailRead(Context context, int mailId) {
        SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("readed", true);
        // Matches on mailId alone, across all uids.
        dbWriter.update("message", values, "mailId=?", new String[]{String.valueOf(mailId)});
        dbWriter.close();
    }

    public static void deleteAllMails(Context context) {
        SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
        // Has no where clause, so mails of every uid are removed.
        dbWriter.delete("message", null, null);
        dbWriter.close();
    }

    public static void deleteMail(Context context, int mailId) {
        SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
        dbWriter.delete("message", "mailId=?", new String[]{String.valueOf(mailId)});
        dbWriter.close();
    }

    public static int getDatabaseVersion(Context context) {
        int databaseVersion = 0;
        try {
            // Opened from the file rather than through DatabaseHelper, so a missing file or any
            // open error returns 0 instead of creating the database. DordeRexExecutor treats a
            // version below 3 as a reason to reset the stored max mail id.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("DordeRex.db").getPath(), null, SQLiteDatabase.OPEN_READONLY, null);
            databaseVersion = database.getVersion();
            database.close();
        } catch (Exception e) {
            // ignore
        }
        return databaseVersion;
    }
}
