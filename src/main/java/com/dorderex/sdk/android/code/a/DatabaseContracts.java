/*
 * Holds the table and column names for the local SQLite tables that DatabaseHelper creates, one
 * nested class per table, so the schema and any queries share the same strings.
 */
package com.dorderex.sdk.android.code.a;

import android.provider.BaseColumns;

public class DatabaseContracts {

    /**
     * BaseColumns adds _ID, but the message table DatabaseHelper creates has no _id column; mailId
     * is its primary key.
     */
    public class MessageColumns implements BaseColumns {
        public static final String TABLE_NAME = "message";
        public static final String MAIL_ID = "mailId";
        public static final String MAIL_TYPE = "mailType";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String TIME = "time";
        public static final String ICON = "icon";
        public static final String ATTACHMENT = "attachment";
        public static final String READED = "readed";
        /**
         * Both tables store the logged-in user's id in uid, per DatabaseHelper's column notes, so
         * rows can be kept per user.
         */
        public static final String UID = "uid";
        public static final String TIMESTAMP = "timestamp";
    }

    public class GameColumns implements BaseColumns {
        public static final String TABLE_NAME = "game";
        public static final String GAME_ID = "gameId";
        public static final String NAME = "name";
        public static final String ICON = "icon";
        public static final String PLAYED = "played";
        public static final String UID = "uid";
        public static final String RANKED = "ranked";
    }
}
