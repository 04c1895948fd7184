/*
 * Call result holding the integer id of a created duel, plus code and message.
 */
package com.renlano.words.ws.result;

public class WSCallResultCreateDuel extends WSCallResult {

	public int getDuelId() {
		return duelId;
	}
	
	private int duelId;
}
