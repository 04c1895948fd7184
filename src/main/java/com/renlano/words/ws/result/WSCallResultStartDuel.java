/*
 * Result of starting a duel: the main word with its count, its sub-words, a step flag and a
 * timeout, which save writes to local storage. save deletes any stored duel word, saves the
 * received word with online set to 2, inserts each sub-word under the new word's id, and returns
 * that id. isNewGame only reflects the comparison after save has run.
 */
package com.renlano.words.ws.result;

import android.database.sqlite.SQLiteDatabase;

import com.renlano.words.Word;
import com.renlano.words.WordsDB;
import com.renlano.words.activities.GeneralActivity;

public class WSCallResultStartDuel extends WSCallResult {

	public WordResult getWord() {
		return word;
	}
	public SubWordResult[] getWords() {
		return words;
	}
	public boolean isMyStep() {
		return myStep;
	}
	public int getTimeout() {
		return timeout;
	}
	public boolean isNewGame() {
		return newGame;
	}
	
	private WordResult word;
	private SubWordResult[] words;
	private boolean myStep;
	private int timeout;	
	/**
	 * Stays true unless save finds a stored duel word with the same title.
	 */
	private boolean newGame = true;
	
	public int save() {
		Word word_obj = Word.getDuelWord(GeneralActivity.context);
		if (word_obj != null) {
			// For example, stored "cat" and received "cat" give false, and any other title gives
			// true.
			newGame = ! word_obj.getTitle().equals(word.getWord());
			word_obj.delete();
		}

		word_obj = new Word(GeneralActivity.context, word.getWord(), word.getCount(), 0);
	    word_obj.setOnline(2);
	    word_obj.save();

		WordsDB words_db = WordsDB.get(GeneralActivity.context);
		SQLiteDatabase words_dbh = words_db.getWritableDB();
		// Inserts sub-words after saving the word, because they need its id; a null words array
		// throws here, and the database is closed all the same.
		try {
			for (int i = 0; i < words.length; i ++)
				words_dbh.execSQL("INSERT INTO sub_words (title, word_id, guess) VALUES (?, ?, ?)", new Object[] { words[i].getWord(), word_obj.getId(), words[i].getGuess() });
		} finally {
			words_db.close();
		}
		return word_obj.getId();
	}	
}
