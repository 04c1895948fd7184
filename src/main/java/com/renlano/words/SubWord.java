/*
 * Represents one row of the sub_words table, tied to a parent word through word_id and carrying a
 * guess flag. save() writes the row and, in the same transaction, rolls the change up: the parent
 * word's progress becomes the sum of its sub-words' guesses, its guess flag turns 1 once progress
 * equals words_count, and every season's progress is recounted from guessed words. getByWordId
 * rebuilds the sub-words of one word from the database.
 */
package com.renlano.words;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SubWord {
	private Context context;
	private String title;
	private Integer word_id;
	private Integer guess=0;
	private Integer id;

	/**
	 * Created on the first save() and then reused; each save overwrites the same three keys.
	 */
	private ContentValues cv;

	public SubWord(Context _context, String _title, Integer _word_id) {
		context=_context;
		title=_title;
		word_id=_word_id;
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

	public Integer getWord_id() {
		return word_id;
	}

	public void setWord_id(Integer _word_id) {
		word_id=_word_id;
	}

	public Integer getGuess() {
		return guess;
	}

	public void setGuess(Integer _guess) {
		guess=_guess;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer _id) {
		id=_id;
	}

	public void save() {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.getWritableDB();
		dbh.beginTransaction();

		if(cv==null) cv=new ContentValues();
		cv.put("title", title);
		cv.put("word_id",word_id);
		cv.put("guess",guess);

		// A null id means the row was never stored: insert returns the new row id, which is kept
		// so the next save() updates this row instead of adding another.
		if(id==null) id=(int)dbh.insert("sub_words", null, cv);
		else {
			String where="_id=?"; String[] whereArgs=new String[]{id.toString()};
			dbh.update("sub_words", cv, where, whereArgs);
		}
		
		// recompute the word's and the seasons' progress from the guessed sub-words
		String q="UPDATE words SET progress = (SELECT SUM(CAST(guess AS integer)) FROM sub_words WHERE word_id = "+getWord_id()+") WHERE words._id = "+getWord_id();
		dbh.execSQL(q);
		
		// The comparison yields 1 or 0, e.g. progress 4 with words_count 4 gives guess 1, while
		// progress 3 gives 0.
		q="UPDATE words set guess = (progress = words_count) WHERE words._id = "+getWord_id();
		dbh.execSQL(q);
		
		// Covers every season, not only this word's; season_id is cast so that text and integer
		// values both match the numeric seasons._id.
		q="UPDATE seasons SET progress = (select SUM(CAST(guess as integer)) FROM words WHERE CAST(words.season_id AS integer) = seasons._id)";
		dbh.execSQL(q);
		

		dbh.setTransactionSuccessful();
		dbh.endTransaction();
		db.close();
	}

	public static SubWord[] getByWordId(Context context, Integer word_id) {
		WordsDB db=WordsDB.get(context);
		SQLiteDatabase dbh=db.readableDB;
		// Returns null rather than an empty array when no readable handle is open.
		if(dbh==null) return null;

		String selection="word_id=?";
		String[] selectionArgs=new String[]{word_id.toString()};
		String[] columns=new String[]{"_id","title","guess"};
		// Shortest titles first, ties alphabetical: "cat", "act", "dogs" come back as "act",
		// "cat", "dogs".
		String sort_by="length(title), title";
		Cursor c=dbh.query("sub_words", columns, selection, selectionArgs,
				null, null, sort_by);

		SubWord[] sub_words=new SubWord[c.getCount()];
		int i=0;
		while(c.moveToNext()) {
			Integer id=c.getInt(c.getColumnIndex("_id"));
			String title=c.getString(c.getColumnIndex("title"));
			Integer guess=c.getInt(c.getColumnIndex("guess"));

			// The word_id argument is reused for each sub-word, since it is not among the selected
			// columns.
			SubWord sub_word=new SubWord(context,title,word_id);
			sub_word.setId(id);
			sub_word.setGuess(guess);
			sub_words[i]=sub_word; i++;
		}
		c.close();

		return sub_words;
	}

}
