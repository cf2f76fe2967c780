/*
 * Gives each value kind, from byte to boolean, its own byte code from 1 to 8.
 */
package com.velrarel.ludomania;

class DataType {
	public final static byte dtByte   = 1;
	public final static byte dtChar   = 2;
	public final static byte dtShort  = 3;
	public final static byte dtInt    = 4;
	public final static byte dtLong   = 5;
	public final static byte dtObject = 6;
	public final static byte dtFloat  = 7;
	public final static byte dtBool   = 8;
}
