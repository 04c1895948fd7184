/*
 * Call result for a duel action: a win flag, a word, whose step it is, a nick, an action name, the
 * duel and the time left.
 */
package com.renlano.words.ws.result;

import com.renlano.words.Duel;

public class WSCallResultAction extends WSCallResult {

	public boolean isWin() {
		return win;
	}
	public String getWord() {
		return word;
	}
	public boolean isMyStep() {
		return myStep;
	}
	public String getNick() {
		return nick;
	}
	public String getAction() {
		return action;
	}
	public Duel getDuel() {
		return duel;
	}
	public Integer getTimeLeft() {
		return timeLeft;
	}
	
	private boolean win;
	private String word;
	private boolean myStep;
	private String nick;
	private String action;
	private Duel duel;
	/**
	 * Boxed Integer rather than int, so it stays null unless a value is set.
	 */
	private Integer timeLeft;
}
