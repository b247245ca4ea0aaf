/*
 * Holds account details read from a JSON object: fromJson fills every field through its setter,
 * and callers read back id, name, avatar, budget, unread count, phone and the poll-form flag
 * through getters. Role, sid, agency, contract code and root-agency have setters only, so this
 * class writes them but offers no way to read them back. The constructor starts every string at
 * empty and every number and flag at zero or false, so no field is null unless a setter is given
 * null.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

public class AccountInfo 
{
	String id;
	String name;
	String avatar;
	String budget;
	int countUnreadNotification;
	int role;
	
	String phone;
	String sid;
	
	boolean agency;
	String contractCode;
	boolean rootAgency;
	boolean showPollForm;
	
	public AccountInfo()
	{
		id = "";
		name = "";
		avatar = "";
		budget = "";
		countUnreadNotification = 0;
		role = 0;
		phone = "";
		sid = "";
		agency = false;
		contractCode = "";
		rootAgency = false;
		showPollForm = false;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBudget() {
		return budget;
	}

	public void setBudget(String budget) {
		this.budget = budget;
	}

	public int getCountUnreadNotification() {
		return countUnreadNotification;
	}

	public void setCountUnreadNotification(int countUnreadNotification) {
		this.countUnreadNotification = countUnreadNotification;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}

	
	public void setAgency(boolean agency) {
		this.agency = agency;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setRootAgency(boolean rootAgency) {
		this.rootAgency = rootAgency;
	}
	
	public void setShowPollForm(boolean showPollForm) {
		this.showPollForm = showPollForm;
	}

	public boolean getShowPollForm() {
		return showPollForm;
	}

	/**
	 * Never returns null: a null object yields the all-default instance built first. optString and
	 * optInt without a fallback give an empty string and 0 for missing keys, so absent fields keep
	 * the same values the constructor sets. The agency flags come from the keys isAgency and
	 * isRootAgency, not agency and rootAgency.
	 */
	public static AccountInfo fromJson(JSONObject obj) {
		AccountInfo info = null;
		
		try {
			
			info = new AccountInfo();
			if (obj == null) return info;
			
			info.setId(obj.optString("id"));
			info.setName(obj.optString("name"));
			info.setAvatar(obj.optString("avatar"));
			info.setBudget(obj.optString("budget"));
			
			info.setPhone(obj.optString("phone"));
			info.setRole(obj.optInt("role"));
			info.setCountUnreadNotification(obj.optInt("countUnreadNotification"));
			info.setSid(obj.optString("sid", ""));
			
			info.setAgency(obj.optBoolean("isAgency", false));
			info.setContractCode(obj.optString("contractCode", ""));
			info.setRootAgency(obj.optBoolean("isRootAgency", false));
			info.setShowPollForm(obj.optBoolean("showPollForm", false));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
}
