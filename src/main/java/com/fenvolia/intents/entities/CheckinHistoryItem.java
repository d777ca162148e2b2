/*
 * Pairs an FsVenue with the Time of its last check-in and sorts the most recent first.
 */
package com.fenvolia.intents.entities;

import android.text.format.Time;

public class CheckinHistoryItem implements Comparable<CheckinHistoryItem>{
	private FsVenue fsVenue;
	private Time lastCheckinTime;
	public FsVenue getFsVenue() {
		return fsVenue;
	}
	public void setFsVenue(FsVenue fsVenue) {
		this.fsVenue = fsVenue;
	}
	public Time getLastCheckinTime() {
		return lastCheckinTime;
	}
	public void setLastCheckinTime(Time lastCheckinTime) {
		this.lastCheckinTime = lastCheckinTime;
	}
	@Override
	public int compareTo(CheckinHistoryItem another) {
		// The arguments are swapped against the usual order, so sorting puts the latest
		// lastCheckinTime first.
		return Time.compare(another.lastCheckinTime, lastCheckinTime);
	}
}
