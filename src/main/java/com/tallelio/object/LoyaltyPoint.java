/*
 * Holds a string balance with an id and three name variants. getLpName returns lpName when
 * UserInfo.COUNTRY is "CHN", lpName_zh when it is "TWN", and lpName_en for any other value.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

public class LoyaltyPoint {
	public String lpId;
	public String lpName;
	public String lpName_zh;
	public String lpName_en;
	public String balance;
	
	public LoyaltyPoint(String lpId,String lpName,String lpName_zh, String lpName_en,String balance) {
		this.lpId = lpId;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.balance = balance;
	}
		
	public String getLpName() {
		
		return UserInfo.COUNTRY.equals("CHN")?lpName:UserInfo.COUNTRY.equals("TWN")?lpName_zh:lpName_en;
	}
}
