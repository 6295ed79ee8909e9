/*
 * Stores chat messages as Base64-encoded JSON text in a SQLite file under the app's files
 * directory, and notifies registered observers after inserts, removals and progress changes. A
 * single shared instance opens the file and builds the schema: a messages table, an index on
 * conversation id, and a last_message table that insert and delete triggers keep current. It then
 * counts the rows and marks in-progress rows as failed. Reads return a MessageCursor whose columns
 * are a total count, data, rowid and progress, in that order. The implicit rowid serves as the
 * message identifier. An in-memory row count lets each insert trim the oldest rows beyond ten
 * thousand.
 */
package com.valterio.pext;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDatabase {

    /**
     * Callbacks are delivered through the observer list proxy after a change is written. Every
     * identifier passed is a rowid of the messages table.
     */
    public interface Observer {
        void messageDatabaseDidAddMessage(MessageDatabase messageDatabase, JSONObject message, long identifier, Progress progress);
        void messageDatabaseDidUpdateProgress(MessageDatabase messageDatabase, Progress progress, Set<Long> identifiers);
        void messageDatabaseDidRemoveMessagesWithIdentifiers(MessageDatabase messageDatabase, Set<Long> identifiers);
        void messageDatabaseDidRemoveMessagesWithConversationId(MessageDatabase messageDatabase, String conversationId);
    }

    /**
     * Stored in the progress column as its ordinal, so reordering or inserting constants changes
     * how existing rows read back; FAILED, for example, is stored as 2.
     */
    public enum Progress {
        FINISHED,
        IN_PROGRESS,
        FAILED
    }

    private static final String TAG = MessageDatabase.class.getSimpleName();

    // Tables
    private static final String MESSAGES_TABLE = "messages";
    /**
     * Holds one row per conversation that points at the rowid of its newest message; only the
     * triggers created in initialize write to it.
     */
    private static final String LAST_MESSAGE_TABLE = "last_message";

    // Indexes
    private static final String MESSAGES_INDEX = "messages_index";

    /**
     * Builds the same path on every call, so deleteAndReinitialize deletes exactly the file that
     * initialize opened.
     */
    private static File databaseFile() {
        return new File(Application.getDefaultApplicationContext().getFilesDir(),
                        "messages.sqlite3");
    }

    private ObserverList<Observer> observerList;
    private SQLiteDatabase database;
    /**
     * Running total of rows in the messages table, loaded by a count query at startup and adjusted
     * by each insert and delete; addMessage compares it with its cap to decide how many old rows
     * to drop.
     */
    private int count;

    /**
     * Runs while the static instance field is initialized, so setup happens the first time the
     * class is used; passing true lets a failed setup delete the file and retry once.
     */
    private MessageDatabase() {
        observerList = ObserverListUtil.createObserverList(Observer.class);
        initialize(true);
    }

    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observerList.removeObserver(observer);
    }

    // SINGLETON ///////////////////////////////////////////////////////////////
    private static MessageDatabase instance = new MessageDatabase();
    /**
     * Returns the eagerly created instance; there is no lazy creation or locking here.
     */
    public static MessageDatabase sharedDatabase() {
        return MessageDatabase.instance;
    }



    /**
     * Schema statements use IF NOT EXISTS, so running them against an existing file changes
     * nothing. Any SQLiteException during setup is logged together with the query that was last
     * built. When the flag is true, the file is deleted and setup runs again with false, so a
     * second failure throws an AssertionError instead of repeating.
     */
    private void initialize(boolean allowDeleteAndReinitialize) {
        String query;
        // Initialize the database
        try {
            this.database = SQLiteDatabase.openOrCreateDatabase(databaseFile(), null);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to open database", e);

            Map<String, Object> map = ImmutableMap.<String, Object>builder()
                    .put("error", e.getMessage())
                    .build();
            AnalyticsUtil.track("FailedToOpenDatabase", map);
        }


        // Assigned before the try block so the catch block can report whichever statement was
        // built last.
        query = "";


        // Initialize the tables and indexes
        try {
            // MESSAGES
            query = "CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE + "(" +
                    "conversation_id," +
                    "progress INTEGER," +
                    "data);";
            // The table declares no primary key, so SQLite's implicit rowid becomes the identifier
            // that addMessage returns and that cursors read as column 2.
            this.database.execSQL(query);

            // Serves the per-conversation page query and the delete by conversation id.
            query = "CREATE INDEX IF NOT EXISTS " + MESSAGES_INDEX + " on " +
                     MESSAGES_TABLE + "(conversation_id);";
            this.database.execSQL(query);

            // LAST MESSAGES
            query = "CREATE TABLE IF NOT EXISTS " + LAST_MESSAGE_TABLE + "(" +
                    "conversation_id PRIMARY KEY," +
                    "messages_rowid);";
            this.database.execSQL(query);

            // Because conversation_id is the primary key of last_message, INSERT OR REPLACE keeps
            // one row per conversation. For example, inserting rowids 7 and then 9 for
            // conversation "a" leaves the row ("a", 9).
            query = "CREATE TRIGGER IF NOT EXISTS messages_insert AFTER INSERT on messages " +
                    "FOR EACH ROW BEGIN " +
                    "INSERT OR REPLACE INTO " + LAST_MESSAGE_TABLE + " (conversation_id, messages_rowid) " +
                    "VALUES (new.conversation_id,new.rowid); " +
                    "END;";
            database.execSQL(query);

            // When the deleted row was its conversation's newest, the pointer moves to the highest
            // remaining rowid. If none remain, the subquery yields null and the row is removed.
            // Continuing the example, deleting 9 leaves ("a", 7); deleting 7 as well removes the
            // row.
            query = "CREATE TRIGGER IF NOT EXISTS messages_delete AFTER DELETE on messages " +
                    "FOR EACH ROW BEGIN " +
                    "UPDATE " + LAST_MESSAGE_TABLE + " SET messages_rowid = " +
                    "(SELECT rowid FROM " + MESSAGES_TABLE + " WHERE conversation_id = old.conversation_id " +
                    "ORDER BY rowid DESC LIMIT 1) " +
                    "WHERE messages_rowid = old.rowid; " +
                    "DELETE FROM " + LAST_MESSAGE_TABLE + " WHERE messages_rowid is null; " +
                    "END;";
            database.execSQL(query);


            // Count messages
            query = "SELECT count() as count FROM " + MESSAGES_TABLE;
            Cursor countCursor = this.database.rawQuery(query, null);
            // count() always returns one row, with 0 for an empty table; the fallback covers a
            // cursor with no row.
            this.count = countCursor.moveToFirst() ? countCursor.getInt(0) : 0;
            countCursor.close();

            Map<String, Object> map = ImmutableMap.<String, Object>builder()
                    .put("count", this.count)
                    .build();
            AnalyticsUtil.track("MessageDatabaseLoaded", map, true);
            AnalyticsUtil.getMixpanel().getPeople().set("MessageCount", this.count);

            // Any row still marked IN_PROGRESS at load time is switched to FAILED. No observer can
            // have been added yet during construction, so here only the rows change.
            changeAllInProgressMessagesToFailed();

        } catch (SQLiteException e) {
            Log.e(TAG, "Database setup query failed" + query, e);
            Map<String, Object> map = ImmutableMap.<String, Object>builder()
                    .put("query", query)
                    .put("error", e.getMessage())
                    .build();
            AnalyticsUtil.track("InitialDatabaseQueryFailed", map);

            if (!allowDeleteAndReinitialize) {
                throw new AssertionError("Failed to setup database", e);
            } else {
                this.deleteAndReinitialize();
            }
        }

    }

    /**
     * Closes the handle, deletes the file and runs setup again with retries disabled; every stored
     * message is lost.
     */
    private void deleteAndReinitialize() {
        Log.d(TAG, "Failed to initialize message database, recreating");

        this.database.close();
        File databaseFile = databaseFile();
        databaseFile.delete();

        initialize(false);
    }


    /**
     * Converts each argument with toString, because these Android query APIs bind arguments as
     * strings; a null argument throws NullPointerException. For example, (id, 50, 0) becomes {id,
     * "50", "0"}.
     */
    private String[] toStringArgs(Object... objs) {
        List<String> strings = Lists.newArrayList();
        for (Object obj : objs) {
            strings.add(obj.toString());
        }
        return strings.toArray(new String[0]);
    }


    /**
     * Logs the exception and reports it to analytics under a single event name; callers then carry
     * on and return null, -1 or nothing.
     */
    private void logSqliteException(SQLiteException e) {
        Map<String, Object> map = ImmutableMap.<String, Object>builder()
                .put("error", e.getMessage())
                .build();
        Log.e("", "", e);
        AnalyticsUtil.track("MessageDatabaseQueryFailed", map);
    }



    /**
     * Wraps a raw cursor whose columns are count, data, rowid and progress; both query methods
     * select in that order. The constructor moves to the first row, so a new cursor already points
     * at a message and callers loop on valid() and moveToNext(). The count is read once, because
     * every row carries the same subquery total; an empty result leaves it at 0.
     */
    public class MessageCursor {
        private Cursor cursor;
        private boolean isValid;
        private int count;

        MessageCursor(Cursor cursor) {
            this.cursor = cursor;
            this.isValid = cursor.moveToNext();
            if (this.isValid) {
                this.count = cursor.getInt(0);
            }
        }

        /**
         * Reverses the encoding done in addMessage: Base64 with default flags, then UTF-8, then
         * JSON. A row that does not parse throws AssertionError; null is returned only when the
         * cursor is not on a row.
         */
        public JSONObject message() {
            if (!this.isValid) {
                return null;
            }
            String base64 = cursor.getString(1);

            String json;
            try {
                byte[] decoded = Base64.decode(base64, 0);
                json = new String(decoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return jsonObject;
        }

        public int count() {
            return this.count;
        }

        public boolean valid() {
            return this.isValid;
        }

        public boolean moveToNext() {
            this.isValid = this.cursor.moveToNext();
            return this.isValid;
        }

        /**
         * Returns to the first row; the count read at construction is unchanged.
         */
        public boolean reset() {
            this.isValid = cursor.moveToFirst();
            return this.isValid;
        }

        /**
         * Returns the rowid, or -1 once the cursor has moved past the last row.
         */
        public long identifier() {
            if (!this.isValid) {
                return -1;
            }
            return this.cursor.getLong(2);
        }

        /**
         * Maps the stored ordinal back to the enum; a cursor that is not on a row reports
         * FINISHED.
         */
        public Progress progress() {
            if (!this.isValid) {
                return Progress.FINISHED;
            }

            return Progress.values()[this.cursor.getInt(3)];
        }

        /**
         * The caller owns the cursor and must close it here.
         */
        public void close() {
            this.cursor.close();
        }
    }


    /**
     * Returns one page of a conversation, newest first by rowid, with the conversation's total on
     * every row; the id is bound twice, once for the count subquery and once for the filter. With
     * limit 50 and offset 50 the page holds the 51st to 100th newest messages. Returns null if the
     * query fails.
     */
    public MessageCursor messagesWithConversationIdByMostRecent(String conversationId, int limit, int offset) {
        MessageCursor cursor = null;

        SQLiteDatabase database = this.database;
        String query;

        try {
            query = "SELECT " +
                    "(SELECT count() FROM " + MESSAGES_TABLE + " WHERE conversation_id = ?) as count, " +
                    "data, rowid, progress " +
                    "FROM " + MESSAGES_TABLE + " " +
                    "WHERE conversation_id = ? " +
                    "ORDER BY rowid DESC " +
                    "LIMIT ? OFFSET ?";

            Cursor rawCursor = database.rawQuery(query, toStringArgs(conversationId, conversationId, limit, offset));

            cursor = new MessageCursor(rawCursor);
        } catch (SQLiteException e) {
            logSqliteException(e);
        }


        return cursor;
    }


    /**
     * Joins last_message to messages on rowid, so each row is the newest message of one
     * conversation. Conversations whose latest message is most recent come first, and count is the
     * number of conversations. Returns null if the query fails.
     */
    public MessageCursor mostRecentMessagesForEachConversationIdWithLimit(int limit, int offset) {
        MessageCursor cursor = null;

        SQLiteDatabase database = this.database;
        String query;

        try {
            query = "SELECT " +
                    "(SELECT count() FROM " + LAST_MESSAGE_TABLE + ") as count, " +
                    "messages.data as data, messages.rowid as rowid, messages.progress as progress " +
                    "FROM " + LAST_MESSAGE_TABLE + ", " + MESSAGES_TABLE + " " +
                    "WHERE " + MESSAGES_TABLE + ".rowid = " + LAST_MESSAGE_TABLE + ".messages_rowid " +
                    "ORDER BY rowid DESC " +
                    "LIMIT ? OFFSET ?";
            Cursor rawCursor = database.rawQuery(query, toStringArgs(limit, offset));

            cursor = new MessageCursor(rawCursor);
        } catch (SQLiteException e) {
            logSqliteException(e);
        }

        return cursor;
    }

    // Returns identifier
    public long addMessage(JSONObject message, String conversationId, Progress progress) {
        // Returns the new rowid, or -1 if the insert fails, in which case the count and observers
        // are left untouched. The JSON text is UTF-8 encoded and then Base64 encoded, which
        // MessageCursor.message reverses.
        String json = message.toString();

        long insertId = -1;

        String encoded;
        try {
            byte[] bytes = json.getBytes("UTF-8");
            encoded = Base64.encodeToString(bytes, 0);

        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        try {
            SQLiteDatabase database = this.database;

            ContentValues values = new ContentValues();
            values.put("conversation_id", conversationId);
            values.put("progress", progress.ordinal());
            values.put("data", encoded);

            insertId = database.insertOrThrow(MESSAGES_TABLE, null, values);
        } catch (SQLiteException e) {
            logSqliteException(e);
            return -1;
        }

        this.count++;


        // Upper bound on stored rows; the oldest rows by rowid are removed once the count goes
        // over it.
        final int MAX_COUNT = 10000;

        Log.d("", "Message database observers: " + observerList.getObservers());
        // Observers learn of the new message before any trim notification, so a listener may
        // receive an add followed by a removal of older identifiers.
        this.observerList.proxy().messageDatabaseDidAddMessage(this, message, insertId, progress);

        // For example, a count of 10001 after the insert selects and deletes the one oldest row,
        // bringing the count back to 10000.
        if (this.count > MAX_COUNT) {
            try {
                String query;

                // SELECT old messages
                query = "SELECT rowid FROM " + MESSAGES_TABLE +
                        " ORDER BY rowid ASC " +
                        "LIMIT ?";
                // Identifiers are collected before the delete so observers can be told which rows
                // went; the select and the delete use the same ordering and limit, so the two sets
                // match.
                Cursor cursor = database.rawQuery(query, toStringArgs(this.count - MAX_COUNT));
                Set<Long> deletedMessageIdentifiers = Sets.newHashSet();
                while (cursor.moveToNext()) {
                    deletedMessageIdentifiers.add(cursor.getLong(0));
                }
                cursor.close();

                // DELETE old messages
                int rowsDeleted = database.delete(MESSAGES_TABLE, "rowid IN (SELECT rowid FROM messages" +
                        " ORDER BY rowid ASC LIMIT ?)",
                        toStringArgs(this.count - MAX_COUNT));

                // A mismatch is only logged; the notification still carries the selected
                // identifiers.
                if (rowsDeleted != deletedMessageIdentifiers.size()) {
                    Log.e(TAG, "Old message delete count was not as expected. Expected: " +
                            deletedMessageIdentifiers.size() + " actual: " + rowsDeleted);
                }

                // Subtracts the rows actually deleted rather than the number requested.
                this.count -= rowsDeleted;

                this.observerList.proxy().
                        messageDatabaseDidRemoveMessagesWithIdentifiers(this,
                                deletedMessageIdentifiers);

            } catch (SQLiteException e) {
                logSqliteException(e);
            }

        }

        return insertId;
    }


    /**
     * Deletes one row by rowid; the delete trigger moves the conversation's last_message pointer
     * if needed. The count drops by the rows actually deleted, and observers are notified with the
     * identifier even when no row matched.
     */
    public void removeMessageWithIdentifier(long identifier) {
        try {
            SQLiteDatabase database = this.database;
            int deletedCount = database.delete(MESSAGES_TABLE,
                    "rowid = ?", toStringArgs(identifier));
            this.count -= deletedCount;
            this.observerList.proxy().
                    messageDatabaseDidRemoveMessagesWithIdentifiers(this,
                            Sets.newHashSet(identifier));

        } catch (SQLiteException e) {
            logSqliteException(e);
        }
    }


    /**
     * Deleting every row of the conversation makes the trigger drop its last_message row.
     * Observers are notified whether or not any row matched.
     */
    public void removeAllMessagesWithConversationId(String conversationId) {
        try {
            SQLiteDatabase database = this.database;
            int deletedCount = database.delete(MESSAGES_TABLE,
                    "conversation_id = ?", toStringArgs(conversationId));
            this.count -= deletedCount;
            this.observerList.proxy().
                    messageDatabaseDidRemoveMessagesWithConversationId(this, conversationId);
        } catch (SQLiteException e) {
            logSqliteException(e);
        }
    }




    /**
     * Rewrites the stored ordinal of one row and notifies observers with that single identifier,
     * whether or not a row matched.
     */
    public void updateProgress(Progress progress, long identifier) {

        try {
            ContentValues values = new ContentValues();
            values.put("progress", progress.ordinal());

            this.database.update(
                    MESSAGES_TABLE,
                    values,
                    "rowid = ?",
                    toStringArgs(identifier));

            this.observerList.proxy().messageDatabaseDidUpdateProgress(this, progress, Sets.newHashSet(identifier));
        } catch (SQLiteException e) {
            logSqliteException(e);
        }
    }

    /**
     * The identifiers are selected first, then every IN_PROGRESS row is set to FAILED in one
     * update. Observers receive the selected set, which may be empty; a count mismatch is only
     * logged.
     */
    public void changeAllInProgressMessagesToFailed() {
        try {
            String query;

            // SELECT in progress messages
            query = "SELECT rowid FROM " + MESSAGES_TABLE + " WHERE progress = ?";
            Cursor cursor = database.rawQuery(query, toStringArgs(Progress.IN_PROGRESS.ordinal()));
            Set<Long> identifiers = Sets.newHashSet();
            while (cursor.moveToNext()) {
                identifiers.add(cursor.getLong(0));
            }
            cursor.close();


            ContentValues values = new ContentValues();
            values.put("progress", Progress.FAILED.ordinal());
            int updatedCount = this.database.update(
                    MESSAGES_TABLE,
                    values,
                    "progress = ?",
                    toStringArgs(Progress.IN_PROGRESS.ordinal()));

            if (updatedCount != identifiers.size()) {
                Log.e(TAG, "In progress update count was not as expected. Expected: " +
                        identifiers.size() + " actual: " + updatedCount);
            }

            this.observerList.proxy().messageDatabaseDidUpdateProgress(this, Progress.FAILED, identifiers);
        } catch (SQLiteException e) {
            logSqliteException(e);
        }
    }

}
