/*
 * Holds an agreement as public string fields, with name, description and both partner names each
 * in three variants, start and end dates as strings, and a list of Card objects. Each getter reads
 * the shared static UserInfo.COUNTRY on every call. "CHN" gives the plain field, "TWN" gives the
 * _zh field, and any other value gives the _en field. Changing the country later changes what
 * existing objects return.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

import java.util.ArrayList;

public class Agreement {
	public String psPartnerId;
	public String code;
	public String name;
	public String name_zh;
	public String name_en;
	public String desc;
	public String desc_zh;
	public String desc_en;
	public String imageUrl;
	public String psPartnerName;
	public String psPartnerName_zh;
	public String psPartnerName_en;
	public String ptPartnerId;
	public String ptPartnerName;
	public String ptPartnerName_zh;
	public String ptPartnerName_en;
	public String startDate;
	public String endDate;
	public ArrayList<Card> cards;
	
	/**
	 * Leaves the description, image, partner, date and cards fields null, so getDesc and both
	 * partner-name getters return null here for any country.
	 */
	public Agreement(String code, String name, String name_zh, String name_en) {
		this.code = code;
		this.name = name;
		this.name_zh = name_zh;
		this.name_en = name_en;

	}	
	
	/**
	 * Parameters follow a different order from the field declarations: code comes first and the
	 * partner ids sit in the middle. Callers must follow this argument list, not the field list.
	 */
	public Agreement(String code, String name, String name_zh, String name_en, String desc, String desc_zh, String desc_en, String imageUrl, String psPartnerId, String psPartnerName, String psPartnerName_zh, String psPartnerName_en, String ptPartnerId, String ptPartnerName, String ptPartnerName_zh, String ptPartnerName_en, String startDate, String endDate, ArrayList<Card> cards) {
		this.code = code;
		this.name = name;
		this.name_zh = name_zh;
		this.name_en = name_en;

		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
		this.imageUrl = imageUrl;
		this.psPartnerId = psPartnerId;
		this.psPartnerName = psPartnerName;
		this.psPartnerName_zh = psPartnerName_zh;
		this.psPartnerName_en = psPartnerName_en;
		this.ptPartnerId = ptPartnerId;
		this.ptPartnerName = ptPartnerName;
		this.ptPartnerName_zh = ptPartnerName_zh;
		this.ptPartnerName_en = ptPartnerName_en;
		
		this.startDate = startDate;
		this.endDate = endDate;
		this.cards = cards;
	}
	
	public String getPsPartnerName() {
		
		// The match is case-sensitive. For example, "USA" or "chn" both fall through to
		// psPartnerName_en.
		return UserInfo.COUNTRY.equals("CHN")?psPartnerName:UserInfo.COUNTRY.equals("TWN")?psPartnerName_zh:psPartnerName_en;
	}
	
	public String getPtPartnerName() {
		
		return UserInfo.COUNTRY.equals("CHN")?ptPartnerName:UserInfo.COUNTRY.equals("TWN")?ptPartnerName_zh:ptPartnerName_en;
	}
	
	public String getDesc() {
		
		return UserInfo.COUNTRY.equals("CHN")?desc:UserInfo.COUNTRY.equals("TWN")?desc_zh:desc_en;
	}	
	
	public String getName() {
		
		return UserInfo.COUNTRY.equals("CHN")?name:UserInfo.COUNTRY.equals("TWN")?name_zh:name_en;
	}
}
