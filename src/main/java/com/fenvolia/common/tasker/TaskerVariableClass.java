package com.fenvolia.common.tasker;

/**
 * A Tasker variable a plug-in can set: its name (with the leading "%") and the label shown to the
 * user.
 */
public class TaskerVariableClass {
	private final String name;
	private final String label;

	public TaskerVariableClass(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}
}
