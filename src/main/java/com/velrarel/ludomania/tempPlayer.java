/*
 * Plain holder for a player's index, name, version code, resolved flag and participant id.
 */
package com.velrarel.ludomania;

class tempPlayer {
	int index;
	String name;
	int versionCode;
	boolean resolved;
	String participantId;
}
