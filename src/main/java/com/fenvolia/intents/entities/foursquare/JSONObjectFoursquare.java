/*
 * Base for JSON-built entities: the constructors pick a node and pass it to the subclass's init,
 * first descending into the child named by getRootElementName. From text, this object holds the
 * whole document, isTop is true and init gets response.<root>. From a JSONObject, init gets its
 * <root> child, or the object itself when hasRoot is false, and this object's own content stays
 * empty.
 */
package com.fenvolia.intents.entities.foursquare;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONObjectFoursquare extends JSONObject{
	
	private String id;
	private boolean isTop;
	
	protected String tryGetString(JSONObject jsonObject,String name)
	{
		try {
			return jsonObject.getString(name);	
		} catch (Exception e) {
			return null;
		}
	}
	
	protected int tryGetInt(JSONObject jsonObject,String name)
	{
		try {
			return Integer.parseInt(jsonObject.getString(name));	
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * init runs inside this constructor, before subclass field initializers, so a subclass field
	 * given an initializer would overwrite what init set.
	 */
	public JSONObjectFoursquare(String jsonString) throws JSONException {
		super(jsonString);
		setTop(true);
		initBase(getJSONObject("response"));
	}

	public JSONObjectFoursquare(JSONObject jsonObject) throws JSONException {
		setTop(false);
		initBase(jsonObject);
	}
	
	public JSONObjectFoursquare(JSONObject jsonObject,boolean hasRoot) throws JSONException {
		setTop(false);
		initBase(jsonObject,hasRoot);
	}

	public JSONObjectFoursquare() {
		
	}

	private void initBase(JSONObject jsonObject) throws JSONException
	{
		initBase(jsonObject, true);
	}
	
	private void initBase(JSONObject jsonObject,boolean hasRoot) throws JSONException
	{
		if(hasRoot)
			init(jsonObject.getJSONObject(getRootElementName()));
		else
			init(jsonObject);
	}
	
	protected void setId(JSONObject jsonObject) throws JSONException
	{
		setId(jsonObject.getString("id"));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isTop() {
		return isTop;
	}

	public void setTop(boolean isTop) {
		this.isTop = isTop;
	}

	
	protected abstract String getRootElementName();
	protected abstract void init(JSONObject jsonObject) throws JSONException;
}
