/*
 * Maps rows of the local "seasons" table. Static methods read one season, read all seasons, or
 * check whether every season is complete. Reads use WordsDB's readableDB field, while save opens
 * the writable database and closes it after the update. save writes back only the locked column.
 */
package com.renlano.words;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Season {
    /**
     * A season counts as complete once its progress reaches this many words.
     */
    public static int WORDS_IN_SEASON = 12;

    private Context context;
    private Integer id;
    private String title;
    private Integer progress;
    private Integer locked;
    /**
     * Created on the first save and reused by later saves.
     */
    private ContentValues cv;

    public Season(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    /**
     * True when no season has progress below 12, including an empty table; false when no readable
     * database is available.
     */
    public static boolean isAllComplited(Context context) {
        boolean result = false;

        WordsDB words_db = WordsDB.get(context);
        SQLiteDatabase words_dbh = words_db.readableDB;

        if (words_dbh != null) {
            Cursor c = words_dbh.rawQuery("SELECT COUNT(*) FROM seasons WHERE progress<?", new String[]{String.valueOf(Season.WORDS_IN_SEASON)});

            if (c != null) {
                c.moveToFirst();
            }

            // COUNT(*) always returns exactly one row.
            result = c.getInt(0) == 0;

            c.close();
        }

        return result;
    }

    /**
     * The ID must exist, since the row is read without checking moveToFirst's result. Returns null
     * only when no readable database is available.
     */
    public static Season get(Context context, Integer id) {
        Season result = null;

        WordsDB words_db = WordsDB.get(context);
        SQLiteDatabase words_dbh = words_db.readableDB;

        if (words_dbh != null) {
            Cursor c = words_dbh.query("seasons",
                    null,
                    "_id=?",
                    new String[]{id.toString()},
                    null,
                    null,
                    null);

            if (c != null) {
                c.moveToFirst();
            }

            Integer season_id = c.getInt(c.getColumnIndex("_id"));
            String season_title = c.getString(c.getColumnIndex("title"));
            Integer season_progress = c.getInt(c.getColumnIndex("progress"));
            Integer season_locked = c.getInt(c.getColumnIndex("locked"));

            c.close();

            result = new Season(context, season_title);
            result.setId(season_id);
            result.setProgress(season_progress);
            result.setLocked(season_locked);
        }

        return result;
    }

    /**
     * Returns null without a readable database and an empty list when the table has no rows; rows
     * come in the order the query returns them.
     */
    public static ArrayList<Season> getAll(Context context) {
        ArrayList<Season> result = null;

        WordsDB words_db = WordsDB.get(context);
        SQLiteDatabase words_dbh = words_db.readableDB;

        if (words_dbh != null) {
            Cursor c = words_dbh.query("seasons",
                    null, null, null, null, null, null);
            result = new ArrayList<Season>();

            while (c.moveToNext()) {
                Integer season_id = c.getInt(c.getColumnIndex("_id"));
                String season_title = c.getString(c.getColumnIndex("title"));
                Integer season_progress = c.getInt(c.getColumnIndex("progress"));
                Integer season_locked = c.getInt(c.getColumnIndex("locked"));

                Season season = new Season(context, season_title);
                season.setId(season_id);
                season.setProgress(season_progress);
                season.setLocked(season_locked);

                result.add(season);
            }

            c.close();
        }

        return result;
    }

    /**
     * Only the locked flag is written, so changes to title or progress are not stored; the ID must
     * be set beforehand.
     */
    public void save() {
        WordsDB words_db = WordsDB.get(context);
        SQLiteDatabase words_dbh = words_db.getWritableDB();

        if (this.cv == null) {
            this.cv = new ContentValues();
        }

        this.cv.put("locked", this.locked);

        words_dbh.update("seasons", this.cv, "_id=?", new String[] { this.id.toString() });

        // The database is closed after each save.
        words_db.close();
    }
}
