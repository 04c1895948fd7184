/*
 * Call result that can carry both an array of duels and a single duel at once.
 */
package com.renlano.words.ws.result;

import com.renlano.words.Duel;

public class WSCallResultGetDuels extends WSCallResult {

	public Duel[] getDuels() {
		return duels;
	}
	
	public Duel getDuel() {
		return duel;
	}

	private Duel[] duels;
	private Duel duel;
}
