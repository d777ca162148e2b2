/*
 * Abstract base for Tasker condition and event plugin intents. It stores the user's chosen output
 * fields as a setting and turns them into the subset of Tasker variables to publish. It fills
 * variable values from a LastReceivedUpdate, which subclasses may supply. Subclasses implement
 * isEvent and isConditionSatisfied, and callers go through isConditionSatisfiedBase so the alpha
 * license check runs first. Pass-through data from the incoming intent is captured in
 * initFromIntent and kept for later reads.
 */
package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.common.R;
import com.fenvolia.common8.LastReceivedUpdate;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class IntentTaskerConditionPlugin extends
		IntentTaskerPlugin {
	
	protected boolean isTaskerEvent() {
		return false;
	}

	/**
	 * Bundle that Tasker sent along with the request; it is set from the intent in initFromIntent
	 * or replaced through setPassThroughData.
	 */
	private Bundle passThroughData;
	/**
	 * Built once, on the first getTaskerVariables call, and reused after that.
	 */
	private ArrayList<TaskerVariableClass> taskerVariables;

	@Override
	public void fillLocalVarsAndValues(HashMap<String, String> localVarsAndValues) {
		super.fillLocalVarsAndValues(localVarsAndValues);
		// The default getLastReceivedUpdate returns null, so only subclasses that override it add
		// values from an update here.
		LastReceivedUpdate lastReceivedUpdate = getLastReceivedUpdate();
		if (lastReceivedUpdate != null)
			lastReceivedUpdate.addVariables(localVarsAndValues, getVarNamePrefix(),getUpdateFromLastReceivedUpdate());
	}

	protected abstract boolean isEvent();

	protected LastReceivedUpdate getLastReceivedUpdate() {
		return null;
	}

	@Override
	public ArrayList<String> getFieldsToGet() {
		return getTaskerValueArrayList(R.string.config_FieldsToGet);
	}
	@Override
	public void setFieldsToGet(ArrayList<String> fields2Get) {
		setTaskerValue(R.string.config_FieldsToGet, fields2Get);
		
	}
	
	public boolean wasRequested() {
		// True when the intent carries a pass-through message id, meaning any value other than the
		// -1 the Tasker helper returns when none is present.
		return TaskerPlugin.Event.retrievePassThroughMessageID(originalIntent)!=-1;
	}
	
	
	public boolean onCalledByBroadcastReceiverQuery(Intent originalIntent) {
		return false;
	}

	@Override
	public ArrayList<TaskerVariableClass> getTaskerVariables() {
		if (taskerVariables==null)
			taskerVariables = BroadcastReceiverQuery.getTaskerVariableClasses(context, getVarNamePrefix(),getLastReceivedUpdate());
		return taskerVariables;
	}
	
	public Object getUpdateFromLastReceivedUpdate(){
		LastReceivedUpdate lastReceivedUpdate = getLastReceivedUpdate();
		if (lastReceivedUpdate==null)
			return null;
		return lastReceivedUpdate.getUpdate();
	}
	
	@Override
	public ArrayList<TaskerVariableClass> getSelectedTaskerVariables() {
		ArrayList<TaskerVariableClass> selectedVariables = new ArrayList<TaskerVariableClass>();
		// Keeps each variable whose name is in the stored field list, in the order
		// getTaskerVariables gives; getFieldsToGet is read again for every variable.
		for(TaskerVariableClass taskerVariable : getTaskerVariables()){
			if (getFieldsToGet().contains(taskerVariable.getName()))
				selectedVariables.add(taskerVariable);
		}
		return selectedVariables;
	}
	
	@Override
	public String getFieldsToGetEntry(){
		StringBuilder result = new StringBuilder();
		// Labels are joined with no separator, so the labels "Venue" and "Score" give
		// "VenueScore".
		for(TaskerVariableClass taskerVariable:getSelectedTaskerVariables())
			result.append(taskerVariable.getLabel());
		return result.toString();
	}
	
	@Override
	protected ArrayList<String> getOnlyAddTheseTaskerVariables() {
		ArrayList<String> result = getFieldsToGet();
		// An empty selection is reported as null rather than as an empty list.
		if (result.size()==0)
			result = null;
		return result;
	}
	@Override
	protected void appendToStringBlurb(StringBuilder blurb) {
		super.appendToStringBlurb(blurb);
		appendIfNotNull(blurb, "Fields To Get", getFieldsToGetEntry());
	}
	
	@Override
	protected void addKeysToList() {
		super.addKeysToList();
		addSetKey(R.string.config_FieldsToGet);
	}

	public IntentTaskerConditionPlugin(Context context) {
		super(context);
		// Each of these four constructors marks the intent with Tasker's deprecated
		// no-settings-restore extra; the isFromPlugin constructor below does not.
		addNotRestoreSettingsExtra();
	}

	public IntentTaskerConditionPlugin(Intent originalIntent) {
		super(originalIntent);
		addNotRestoreSettingsExtra();
	}

	public IntentTaskerConditionPlugin(Context context, String prefKeyWithIntentUri) {
		super(context, prefKeyWithIntentUri);
		addNotRestoreSettingsExtra();
	}

	public IntentTaskerConditionPlugin(Context context, Intent originalIntent) {
		super(context, originalIntent);
		addNotRestoreSettingsExtra();
	}
	
	public void addNotRestoreSettingsExtra(){
		   putExtra("net.dinglisch.android.tasker.EXTRA_NSR_DEPRECATED", true);

	}

	public boolean isConditionSatisfiedBase() {
		// Alpha builds without an alpha license notify the user and report the condition as not
		// met, without ever calling isConditionSatisfied.
		if (isAlpha() && !isLicensedAlpha()){
			notifyAlphaNotSubscribed();
			return false;
		}
		return isConditionSatisfied();
	}
	
	public abstract boolean isConditionSatisfied();
	
	@Override
	protected void initFromIntent(Intent intent) {
		super.initFromIntent(intent);
		// Reads the pass-through bundle from the same intent the base class has just initialised
		// from.
		passThroughData = TaskerPlugin.Event.retrievePassThroughData(intent);
	}

	public Bundle getPassThroughData() {
		return passThroughData;
	}

	public void setPassThroughData(Bundle passThroughData) {
		this.passThroughData = passThroughData;
	}
	
	public IntentTaskerConditionPlugin(Context context, Intent originalIntent, boolean isFromPlugin) {
		super(context, originalIntent,isFromPlugin);
	}


}
