/*
 * Records one point movement with date, time, string value and balance, a description in three
 * variants and an lp name in three variants, plus a head flag. Only the lp name has a localizing
 * getter; desc_zh and desc_en are plain fields that callers read directly.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

public class LoyaltyPointsUsage {
	public String date;
	public String time;
	public String lpName;
	public String lpName_zh;
	public String lpName_en;	
	public String value;
	public String balance;
	public String desc;
	public String desc_zh;
	public String desc_en;
	/**
	 * None of the three constructors changes this flag.
	 */
	public boolean head = false;
	
	/**
	 * Leaves balance and both localized descriptions null. The next constructor adds balance, and
	 * the last one also adds desc_zh and desc_en, placed before the lp names.
	 */
	public LoyaltyPointsUsage(String date, String time, String value, String desc, String lpName, String lpName_zh, String lpName_en) {
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;		
	}	
	
	public LoyaltyPointsUsage(String date, String time, String value, String desc, String lpName, String lpName_zh, String lpName_en, String balance) {
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.balance = balance;
	}
	
	public LoyaltyPointsUsage(String date, String time, String value, String desc, String desc_zh, String desc_en, String lpName, String lpName_zh, String lpName_en, String balance) {
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.balance = balance;
	}	
	
	public String getLpName() {
		return UserInfo.COUNTRY.equals("CHN")?lpName:UserInfo.COUNTRY.equals("TWN")?lpName_zh:lpName_en;
	}
}
