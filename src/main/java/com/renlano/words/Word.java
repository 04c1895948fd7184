/*
 * Maps rows of the words table, each holding a title, the number of sub-words to find
 * (words_count), how many are found (progress), an online marker, a season and a guess flag.
 * save() inserts or updates the row, then recomputes every word's guess flag and the progress of
 * this word's season. The static loaders each run a query and turn rows into Word objects with the
 * same column mapping: by id, all rows, offline rows of a season, and the first row whose online
 * is 1 or 2. delete() removes the word together with its sub-words, and getSubWords() hands off to
 * SubWord.
 */
package com.renlano.words;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Word {
	private Context context;
	private String title;
	/**
	 * Stored in the words_count column.
	 */
	private Integer count;
	private Integer progress=0;
	/**
	 * 0 by default; getOnlineWord and getDuelWord look for the values 1 and 2, and getOfflineWords
	 * leaves out 1.
	 */
	private Integer online=0;
	private Integer season_id=1;
	/**
	 * Null until the word is saved or loaded; save() inserts when it is null and updates
	 * otherwise.
	 */
	private Integer id;
	private Integer guess=0;

	/**
	 * Created on the first save() and reused; each save overwrites all six keys.
	 */
	private ContentValues cv;

	public Word(Context _context, String _title, Integer _count,
			Integer _season_id) {
		context=_context;
		title=_title;
		count=_count;
		season_id=_season_id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		id=_id;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context _context) {
		context=_context;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		title=_title;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer _count) {
		count=_count;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer _progress) {
		progress=_progress;
	}

	public Integer getOnline() {
		return online;
	}

	public void setOnline(Integer _online) {
		online=_online;
	}

	public Integer getSeason() {
		return season_id;
	}

	public void setSeason(Integer _season) {
		season_id=_season;
	}

	public Integer getGuess() {
		return guess;
	}

	public void setGuess(Integer _guess) {
		guess=_guess;
	}

	public void save() {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.getWritableDB();

		if(cv==null) cv=new ContentValues();
		cv.put("title", title);
		cv.put("words_count",count);
		cv.put("progress",progress);
		cv.put("online",online);
		cv.put("season_id",season_id);
		cv.put("guess",guess);

		// insert returns the new row id, kept so later saves update the same row.
		if(id==null) id=(int)dbh.insert("words", null, cv);
		else {
			String where="_id=?"; String[] whereArgs=new String[]{id.toString()};
			dbh.update("words", cv, where, whereArgs);
		}
		
		// Runs without a WHERE clause, so every word's guess becomes 1 when progress equals
		// words_count and 0 otherwise, e.g. 5 of 5 gives 1 and 4 of 5 gives 0.
		String q="update words set guess = (progress = words_count);";
		dbh.execSQL(q);
		
		// Only this word's season is recounted; season_id is matched both as a number and as
		// quoted text so rows are found whichever way the value was stored, e.g. season 2 matches
		// 2 and "2".
		q="UPDATE seasons SET progress = "
				+ "(SELECT SUM(guess) FROM words WHERE season_id="+season_id+" "
				+ "OR season_id=\""+season_id+"\") "
						+ "WHERE (seasons._id = \""+season_id+"\" OR seasons._id = "+season_id+")";
		dbh.execSQL(q);
		
		db.close();
	}

	/**
	 * Reads the first row whose _id matches; every column is copied into a new Word, with id,
	 * progress, online and guess set after the constructor.
	 */
	public static Word get(Context context, Integer id) {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.readableDB;
		Cursor cursor=dbh.query("words", null, "_id=?",
				new String[]{id.toString()}, null, null, null);

		if(cursor!=null) cursor.moveToFirst();

		Integer _id=cursor.getInt(cursor.getColumnIndex("_id"));
		String _title=cursor.getString(cursor.getColumnIndex("title"));
		Integer _count=cursor.getInt(cursor.getColumnIndex("words_count"));
		Integer _progress=cursor.getInt(cursor.getColumnIndex("progress"));
		Integer _online=cursor.getInt(cursor.getColumnIndex("online"));
		Integer _guess=cursor.getInt(cursor.getColumnIndex("guess"));
		Integer _season=cursor.getInt(cursor.getColumnIndex("season_id"));
		cursor.close();

		Word word=new Word(context,_title,_count,_season);
		word.setId(_id);
		word.setProgress(_progress);
		word.setOnline(_online);
		word.setGuess(_guess);

		return word;		
	}

	/**
	 * Loads every row in table order, without filtering by season or online marker.
	 */
	public static ArrayList<Word> getAll(Context context) {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.readableDB;
		Cursor cursor=dbh.query("words", null, null,
				null, null, null, null);

		ArrayList<Word> words=new ArrayList<Word>();

		while(cursor.moveToNext()) {
			Integer _id=cursor.getInt(cursor.getColumnIndex("_id"));
			String _title=cursor.getString(cursor.getColumnIndex("title"));
			Integer _count=cursor.getInt(cursor.getColumnIndex("words_count"));
			Integer _progress=cursor.getInt(cursor.getColumnIndex("progress"));
			Integer _online=cursor.getInt(cursor.getColumnIndex("online"));
			Integer _guess=cursor.getInt(cursor.getColumnIndex("guess"));
			Integer _season=cursor.getInt(cursor.getColumnIndex("season_id"));
			Word w=new Word(context,_title,_count,_season);
			w.setId(_id);
			w.setProgress(_progress);
			w.setOnline(_online);
			w.setGuess(_guess);
			words.add(w);
		}
		cursor.close();

		return words;		
	}

	public static ArrayList<Word> getOfflineWords(Context context,
			Integer season_id) {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.readableDB;
		// online is compared as both text and number so rows with 1 or "1" are left out while 0
		// and 2 remain; season_id is matched both ways in the same manner.
		String q="SELECT * FROM words WHERE (online!=\"1\" AND online != 1) AND (season_id=\""+season_id.toString()+"\" OR season_id = "+season_id.toString()+")";
		Cursor cursor=dbh.rawQuery(q,null);

		ArrayList<Word> words=new ArrayList<Word>();

		while(cursor.moveToNext()) {
			Integer _id=cursor.getInt(cursor.getColumnIndex("_id"));
			String _title=cursor.getString(cursor.getColumnIndex("title"));
			Integer _count=cursor.getInt(cursor.getColumnIndex("words_count"));
			Integer _progress=cursor.getInt(cursor.getColumnIndex("progress"));
			Integer _online=cursor.getInt(cursor.getColumnIndex("online"));
			Integer _guess=cursor.getInt(cursor.getColumnIndex("guess"));
			Integer _season=cursor.getInt(cursor.getColumnIndex("season_id"));
			Word w=new Word(context,_title,_count,_season);
			w.setId(_id);
			w.setProgress(_progress);
			w.setOnline(_online);
			w.setGuess(_guess);
			words.add(w);
		}
		cursor.close();

		return words;		
	}

	/**
	 * Needs a saved id; the result is null when no readable database handle is open.
	 */
	public SubWord[] getSubWords() {
		return SubWord.getByWordId(context, id);
	}
	
	/**
	 * Returns the first row marked online=1, or null when there is no readable handle, no cursor
	 * or no such row.
	 */
	public static Word getOnlineWord(Context context) {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.readableDB;
		if(dbh==null) return null;
		Cursor cursor=dbh.query("words", null, "online=?",
				new String[]{"1"}, null, null, null);
		if(cursor==null) return null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();

		Integer _id=cursor.getInt(cursor.getColumnIndex("_id"));
		String _title=cursor.getString(cursor.getColumnIndex("title"));
		Integer _count=cursor.getInt(cursor.getColumnIndex("words_count"));
		Integer _progress=cursor.getInt(cursor.getColumnIndex("progress"));
		Integer _online=cursor.getInt(cursor.getColumnIndex("online"));
		Integer _guess=cursor.getInt(cursor.getColumnIndex("guess"));
		Integer _season=cursor.getInt(cursor.getColumnIndex("season_id"));
		cursor.close();

		Word word=new Word(context,_title,_count,_season);
		word.setId(_id);
		word.setProgress(_progress);
		word.setOnline(_online);
		word.setGuess(_guess);

		return word;
	}
	
	/**
	 * Same lookup as getOnlineWord, but for rows marked online=2.
	 */
	public static Word getDuelWord(Context context) {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.readableDB;
		if(dbh==null) return null;
		Cursor cursor=dbh.query("words", null, "online=?",
				new String[]{"2"}, null, null, null);
		if(cursor==null) return null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();

		Integer _id=cursor.getInt(cursor.getColumnIndex("_id"));
		String _title=cursor.getString(cursor.getColumnIndex("title"));
		Integer _count=cursor.getInt(cursor.getColumnIndex("words_count"));
		Integer _progress=cursor.getInt(cursor.getColumnIndex("progress"));
		Integer _online=cursor.getInt(cursor.getColumnIndex("online"));
		Integer _guess=cursor.getInt(cursor.getColumnIndex("guess"));
		Integer _season=cursor.getInt(cursor.getColumnIndex("season_id"));
		cursor.close();

		Word word=new Word(context,_title,_count,_season);
		word.setId(_id);
		word.setProgress(_progress);
		word.setOnline(_online);
		word.setGuess(_guess);

		return word;
	}
	
	public void delete() {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.getWritableDB();
		if(dbh==null) return;
		// Sub-words are deleted first so none is left pointing at the removed word id; nothing is
		// deleted when no writable handle is returned.
		dbh.delete("sub_words", "word_id=?", new String[]{id.toString()});
		dbh.delete("words", "_id=?", new String[]{id.toString()});
		db.close();
	}

}
