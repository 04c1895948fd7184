/*
 * Call result pairing a Duel with a nick, on top of the inherited code and message.
 */
package com.renlano.words.ws.result;

import com.renlano.words.Duel;

public class WSCallResultRequestDuel extends WSCallResult {

	public Duel getDuel() {
		return duel;
	}
	public String getNick() {
		return nick;
	}
	
	private Duel duel;
	private String nick;
}
