/*
 * A word with an integer count, which save in the start-duel result passes to the Word it stores.
 */
package com.renlano.words.ws.result;

public class WordResult {
	
	public String getWord() {
		return word;
	}
	public int getCount() {
		return count;
	}
	
	private String word;
	private int count;
}
