/*
 * Single-byte tag constants, one per message field kind, 0x01 through 0x0A. Each value must stay
 * distinct so fields cannot be confused.
 */
package com.velrarel.ludomania;

class Tlv {
	public static final byte tlvPlayerIndex = 0x01;
	public static final byte tlvPlayerName = 0x02;
	public static final byte tlvGameThrow = 0x03;
	public static final byte tlvCounterIndex = 0x04;
	public static final byte tlvThrowSelect = 0x05;
	public static final byte tlvImmunity = 0x06;
	public static final byte tlvConsumeRequest = 0x07;
	public static final byte tlvConsumeResponse = 0x08;
	public static final byte tlvVersionCode = 0x09;
	public static final byte tlvNumberOfPlayers = 0x0A;
}
