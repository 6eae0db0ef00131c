/*
 * Describes a point type with an id, localized names and a string balance, plus exchange data: two
 * direction flags, to and from ratios, a single ratio, and source and destination rate strings.
 * Each of the three constructors fills a different part of the exchange data and leaves the rest
 * false, zero or null. getLpName chooses the name variant from UserInfo.COUNTRY.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

public class LoyaltyPoints {
	public String lpId;
	public String lpName;
	public String lpName_zh;
	public String lpName_en;
	public String balance;
	public boolean exFromiPoint;
	public boolean exToiPoint;	
	public double fromRatio;
	public double toRatio;
	public double ratio;
	public String srcRate;
	public String dstRate;
	
	/**
	 * The arguments run exToiPoint before exFromiPoint and toRatio before fromRatio, which is the
	 * reverse of the field order. Passing them the wrong way round still compiles but swaps their
	 * meanings.
	 */
	public LoyaltyPoints(String lpId,String lpName,String lpName_zh, String lpName_en,boolean exToiPoint,boolean exFromiPoint,double toRatio,double fromRatio,String balance) {
		this.lpId = lpId;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.exToiPoint = exToiPoint;
		this.exFromiPoint = exFromiPoint;
		this.toRatio = toRatio;
		this.fromRatio = fromRatio;
		this.balance = balance;
	}	
	
	public LoyaltyPoints(String lpId,String lpName,String lpName_zh, String lpName_en,String balance,double ratio) {
		this.lpId = lpId;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.balance = balance;
		this.ratio = ratio;
	}	

	public LoyaltyPoints(String lpId,String lpName,String lpName_zh, String lpName_en,String balance,double ratio, String srcRate, String dstRate) {
		this.lpId = lpId;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.balance = balance;
		this.ratio = ratio;
		this.srcRate = srcRate;
		this.dstRate = dstRate;
	}	
	
	public String getLpName() {
		
		return UserInfo.COUNTRY.equals("CHN")?lpName:UserInfo.COUNTRY.equals("TWN")?lpName_zh:lpName_en;
	}
}
