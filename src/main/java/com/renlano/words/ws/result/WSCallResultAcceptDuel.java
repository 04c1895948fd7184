/*
 * Call result carrying one Duel on top of the inherited code and message.
 */
package com.renlano.words.ws.result;

import com.renlano.words.Duel;

public class WSCallResultAcceptDuel extends WSCallResult {

	public Duel getDuel() {
		return duel;
	}
	
	private Duel duel;
}
