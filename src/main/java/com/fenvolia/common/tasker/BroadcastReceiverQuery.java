package com.fenvolia.common.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.common8.LastReceivedUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the host's QUERY_CONDITION broadcasts for a condition plug-in: satisfied, with the
 * plug-in's variables in the result, or unsatisfied.
 */
public abstract class BroadcastReceiverQuery extends BroadcastReceiver {
	public static final String ACTION_QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
	public static final int RESULT_CONDITION_SATISFIED = 16;
	public static final int RESULT_CONDITION_UNSATISFIED = 17;

	/**
	 * The condition plug-in configured by the host's intent.
	 */
	protected abstract IntentTaskerConditionPlugin getConditionPlugin(Context context, Intent intent);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_QUERY_CONDITION.equals(intent.getAction()))
			return;
		IntentTaskerConditionPlugin plugin = getConditionPlugin(context, intent);
		// A plug-in that deals with the query itself leaves the result as the host set it.
		if (plugin.onCalledByBroadcastReceiverQuery(intent))
			return;
		if (!plugin.isConditionSatisfiedBase()) {
			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}
		HashMap<String, String> localVarsAndValues = new HashMap<String, String>();
		plugin.fillLocalVarsAndValues(localVarsAndValues);
		ArrayList<String> onlyThese = plugin.getOnlyAddTheseTaskerVariables();
		Bundle variables = new Bundle();
		for (Map.Entry<String, String> variable : localVarsAndValues.entrySet()) {
			if (onlyThese == null || onlyThese.contains(variable.getKey()))
				variables.putString(variable.getKey(), variable.getValue());
		}
		TaskerPlugin.addVariableBundle(getResultExtras(true), variables);
		setResultCode(RESULT_CONDITION_SATISFIED);
	}

	/**
	 * The variables a condition plug-in offers: one per field of the updates that
	 * lastReceivedUpdate holds, named with varNamePrefix. None without a lastReceivedUpdate.
	 */
	public static ArrayList<TaskerVariableClass> getTaskerVariableClasses(Context context, String varNamePrefix, LastReceivedUpdate lastReceivedUpdate) {
		ArrayList<TaskerVariableClass> result = new ArrayList<TaskerVariableClass>();
		if (lastReceivedUpdate == null)
			return result;
		for (String field : lastReceivedUpdate.getFieldNames())
			result.add(new TaskerVariableClass(LastReceivedUpdate.getVarName(varNamePrefix, field), field));
		return result;
	}
}
