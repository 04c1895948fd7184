package com.renlano.words.ws.result;

/**
 * One sub-word of the duel word and whether it is already found, as delivered by the web service.
 */
public class SubWordResult {

	public String getWord() {
		return word;
	}
	public int getGuess() {
		return guess;
	}

	/**
	 * Filled from the JSON keys "word" and "guess"; there are no setters.
	 */
	private String word;
	private int guess;
}
