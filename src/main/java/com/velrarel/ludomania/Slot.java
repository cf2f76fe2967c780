package com.velrarel.ludomania;

/**
 * One slot of the board. safeColor is the colour (1 to 4) of a safe slot, or 0. normalNext holds
 * the direction bits to the next slot on the common path; colorNext holds a colour in its high
 * byte and the direction bits that only counters of that colour take in its low byte. counters
 * holds how many counters of each colour stand on the slot.
 */
class Slot {
	public int safeColor;
	public int normalNext;
	public int colorNext;
	public int [] counters;

	public Slot(int safeColor, int normalNext, int colorNext){
		this.safeColor = safeColor;
		this.normalNext = normalNext;
		this.colorNext = colorNext;
		this.counters = new int [NewGameView.maxPlayers];
	}
}
