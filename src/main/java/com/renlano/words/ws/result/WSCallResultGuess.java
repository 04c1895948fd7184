/*
 * Call result of a guess: the word and whether the next step is mine.
 */
package com.renlano.words.ws.result;

public class WSCallResultGuess extends WSCallResult {
		
	public String getWord() {
		return word;
	}
	public boolean isMyStep() {
		return myStep;
	}
	
	private String word;
	private boolean myStep;
}
