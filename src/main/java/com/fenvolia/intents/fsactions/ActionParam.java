/*
 * Pairs a myParam name with an apiParam name and a mandatory flag; ActionParams finds entries by
 * myParam to get the apiParam.
 */
package com.fenvolia.intents.fsactions;

public class ActionParam {
	private String myParam;
	private String apiParam;
	private boolean isMandatory;
	public void setMyParam(String myParam) {
		this.myParam = myParam;
	}
	public String getMyParam() {
		return myParam;
	}
	public void setApiParam(String apiParam) {
		this.apiParam = apiParam;
	}
	public String getApiParam() {
		return apiParam;
	}
	public void setMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}
	public boolean isMandatory() {
		return isMandatory;
	}
	

}
