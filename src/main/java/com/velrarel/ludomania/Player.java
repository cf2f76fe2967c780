/*
 * Holds one player's state. That covers the name, the finished-counter count, and purchase
 * entitlements (throw selection, single immunity, subscription immunity) with their Purchase
 * records. It also holds session identity (participant id, version code, in-use and device flags),
 * positions of four counters, and counters for idle turns and notifications. Members are plain
 * accessors. The position arrays are handed out and stored by reference, so a caller's changes
 * alter this player directly.
 */
package com.velrarel.ludomania;

class Player {

	/**
	 * Sets the length of all three position arrays, one slot per counter.
	 */
	public static final int numberOfCounters = 4;
	private String name;
	private int finishedCnt;
	private boolean isImmune;
	private boolean isSubsImmunity;
	private boolean hasThrowSelection;
	/**
	 * isDevice and versionCode are not set in the constructor, so they start as false and 0.
	 */
	private boolean isDevice;
	private String participantId;
	private boolean inUse;
	private int versionCode;
	private Purchase throwSelectionPurchase; 	// purchase for throwSelection
	private Purchase immunityPurchase; 	// purchase for immunity	
	/**
	 * counterPos, counterPosX and counterPosY are parallel arrays indexed by counter number. Every
	 * slot starts at -1.
	 */
	public int [] counterPos;
	public int [] counterPosX; 
	public int [] counterPosY;
	private int noMoveCount;
	private int throwSelectionNotificationCount;
	private int immunityNotificationCount;

	public Player(){
		name = "";
		finishedCnt = 0;
		isImmune = false;
		isSubsImmunity = false;
		hasThrowSelection = false;
		throwSelectionPurchase = null;
		immunityPurchase = null;
		noMoveCount = 0;
		throwSelectionNotificationCount = 0;
		immunityNotificationCount = 0;
		counterPos = new int [numberOfCounters];	
		counterPosX  = new int [numberOfCounters]; 
		counterPosY  = new int [numberOfCounters];
		// Fills every slot of all three arrays with -1 before any position is set.
		for(int i=0; i<numberOfCounters; i++){
			counterPos[i] = -1;
			counterPosX[i] = -1;
			counterPosY[i] = -1;
		}
		this.participantId = "";
		this.inUse = false;
	}

	public String getName(){
		return this.name;
	}

	public void setName(String name){
		this.name = name;
	}

	public boolean getThrowSelection(){
		return this.hasThrowSelection;
	}

	public void setThrowSelection(boolean hasThrowSelection){
		this.hasThrowSelection = hasThrowSelection;
	}

	public boolean getImmunity(){
		return this.isImmune;
	}

	public void setImmunity(boolean isImmune){
		this.isImmune = isImmune;
	}

	public boolean getImmunitySubscription(){
		return this.isSubsImmunity;
	}

	public void setImmunitySubscription(boolean isSubsImmunity){
		this.isSubsImmunity = isSubsImmunity;
	}

	public Purchase getThrowSelectionPurchase(){
		return this.throwSelectionPurchase;
	}

	public void setThrowSelectionPurchase(Purchase purchase){
		this.throwSelectionPurchase = purchase;
	}

	public Purchase getImmunityPurchase(){
		return this.immunityPurchase;
	}

	public void setImmunityPurchase(Purchase purchase){
		this.immunityPurchase = purchase;
	}

	public int getNoMoveCount(){
		return this.noMoveCount;
	}

	public void resetNoMoveCount(){
		this.noMoveCount = 0;
	}

	public void incNoMoveCount(){
		this.noMoveCount++;
	}

	public int getThrowSelectionNotificationCount(){
		return this.throwSelectionNotificationCount;
	}

	public void resetThrowSelectionNotificationCount(){
		this.throwSelectionNotificationCount = 0;
	}

	public void incThrowSelectionNotificationCount(){
		this.throwSelectionNotificationCount++;
	}

	public int getImmunityNotificationCount(){
		return this.immunityNotificationCount;
	}

	public void resetImmunityNotificationCount(){
		this.immunityNotificationCount = 0;
	}

	public void incImmunityNotificationCount(){
		this.immunityNotificationCount++;
	}

	public int getFinishedCount(){
		return this.finishedCnt;
	}

	public void setFinishedCount(int cnt){
		this.finishedCnt = cnt;
	}

	/**
	 * true adds one finished counter and false removes one. There is no bound, so a decrement at
	 * zero gives -1.
	 */
	public void updateFinishedCount(boolean flag){
		if(flag)
			this.finishedCnt++;
		else
			this.finishedCnt--;
	}

	public boolean getDeviceStatus(){
		return this.isDevice;
	}

	public void setDeviceStatus(boolean flag){
		this.isDevice = flag;
	}

	/**
	 * Returns the live array, not a copy. The position setters likewise keep the caller's array
	 * rather than copying it.
	 */
	public int [] getCounterPos(){
		return this.counterPos;
	}

	public void setCounterPos(int [] cPos){
		this.counterPos = cPos;
	}

	public int [] getCounterPosX(){
		return this.counterPosX;
	}

	public void setCounterPosX(int [] cPos){
		this.counterPosX = cPos;
	}

	public int [] getCounterPosY(){
		return this.counterPosY;
	}

	public void setCounterPosY(int [] cPos){
		this.counterPosY = cPos;
	}

	public String getParticipantId(){
		return this.participantId;
	}

	public void setParticipantId(String pId){
		this.participantId = pId;
	}

	public int getVersionCode(){
		return this.versionCode;
	}

	public void setVersionCode(int version){
		this.versionCode = version;
	}

	public boolean getInUse(){
		return this.inUse;
	}

	public void setInUse(boolean val){
		this.inUse = val;
	}
}
