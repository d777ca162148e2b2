/*
 * Plain holder pairing a public wait time with a type string.
 */
package com.fenvolia.intents.entities;

public class preventionTypeAndTimeToWait {
	public int timeToWait = 0;
	public String type = null;
}
