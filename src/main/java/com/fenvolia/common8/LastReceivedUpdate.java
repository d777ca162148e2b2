package com.fenvolia.common8;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the last update an app received (an object of one class, such as a message or a
 * reading) and turns updates into Tasker variables: one per public field of the class, named
 * "%" + prefix + field name in lower case.
 */
public class LastReceivedUpdate {
	private final Class<?> updateClass;
	private volatile Object update;

	public LastReceivedUpdate(Class<?> updateClass) {
		this.updateClass = updateClass;
	}

	/**
	 * The last update received; null before the first.
	 */
	public Object getUpdate() {
		return update;
	}

	public void setUpdate(Object update) {
		this.update = update;
	}

	/**
	 * The names of the fields that become variables: the public instance fields of the update
	 * class.
	 */
	public ArrayList<String> getFieldNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Field field : getVariableFields())
			names.add(field.getName());
		return names;
	}

	/**
	 * Puts one variable per field of update (values as text; null fields are left out). A null
	 * update puts nothing.
	 */
	public void addVariables(HashMap<String, String> localVarsAndValues, String varNamePrefix, Object update) {
		if (update == null)
			return;
		for (Field field : getVariableFields()) {
			Object value;
			try {
				value = field.get(update);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (value != null)
				localVarsAndValues.put(getVarName(varNamePrefix, field.getName()), value.toString());
		}
	}

	/**
	 * The Tasker variable name of a field: "%" + prefix + field, in lower case.
	 */
	public static String getVarName(String varNamePrefix, String fieldName) {
		return ("%" + varNamePrefix + fieldName).toLowerCase(Locale.US);
	}

	private ArrayList<Field> getVariableFields() {
		ArrayList<Field> fields = new ArrayList<Field>();
		for (Field field : updateClass.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()))
				fields.add(field);
		}
		return fields;
	}
}
