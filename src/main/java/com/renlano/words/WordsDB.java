/*
 * A single-instance SQLiteOpenHelper for the game's tables. get returns the helper for the
 * application context, making a new one only when that context differs, and refreshes readableDB
 * on every call. The first open runs onCreate, which builds the seasons, words and sub_words
 * tables and seeds them line by line from the asset. Rows are linked through the ids SQLite has
 * just assigned.
 */
package com.renlano.words;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The game's SQLite database. It is created on first use and filled with the seasons, words and
 * sub-words of assets/words.txt: a line "# <locked> <title>" starts a season, every other line is
 * a word followed by its sub-words.
 */
public class WordsDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "words.db";
    private static final int DB_VERSION = 1;
    private static WordsDB instance;

    private final Context context;
    /**
     * Opened again by every get, so it is usable even after an earlier close.
     */
    public SQLiteDatabase readableDB;

    private WordsDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public static synchronized WordsDB get(Context context) {
        Context app = context.getApplicationContext();
        // Keyed on the application context, so callers from any activity share one helper.
        if (instance == null || instance.context != app) {
            instance = new WordsDB(app);
        }
        instance.readableDB = instance.getReadableDatabase();
        return instance;
    }

    public SQLiteDatabase getWritableDB() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE seasons (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, progress INTEGER DEFAULT 0, locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, words_count INTEGER, progress INTEGER DEFAULT 0, online INTEGER DEFAULT 0, season_id INTEGER, guess INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sub_words (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, word_id INTEGER, guess INTEGER DEFAULT 0)");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("words.txt"), "UTF-8"));
            long season_id = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] parts = line.trim().split(" ");
                if (parts[0].equals("#")) {
                    // The limit of 3 keeps spaces inside the title: "# 1 First season" gives
                    // locked "1" and title "First season". SQLite's integer affinity stores that
                    // digit text as a number.
                    String[] header = line.trim().split(" ", 3);
                    db.execSQL("INSERT INTO seasons (title, progress, locked) VALUES (?, 0, ?)", new Object[]{header[2], header[1]});
                    // The words that follow belong to this season until the next header; words
                    // before any header get season_id 0.
                    season_id = lastId(db);
                } else {
                    db.execSQL("INSERT INTO words (title, words_count, progress, online, season_id, guess) VALUES (?, ?, 0, 0, ?, 0)",
                            new Object[]{parts[0], parts.length - 1, season_id});
                    // last_insert_rowid belongs to the connection and changes with every insert,
                    // so it is read right after the word insert, before the sub-word inserts
                    // replace it.
                    long word_id = lastId(db);
                    for (int i = 1; i < parts.length; i++) {
                        db.execSQL("INSERT INTO sub_words (title, word_id, guess) VALUES (?, ?, 0)", new Object[]{parts[i], word_id});
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            // Rethrown unchecked, so the open fails. The helper runs onCreate inside a
            // transaction, so a failed seeding leaves no half-filled tables.
            throw new RuntimeException(e);
        }
    }

    private static long lastId(SQLiteDatabase db) {
        return DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
