/*
 * Names a card by integer partner and card ids and three name variants. getName returns name when
 * UserInfo.COUNTRY is "CHN", name_zh when it is "TWN", and name_en otherwise.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

public class MembershipCard {
	
	public int partnerId;
	public int cardId;
	public String name;
	public String name_zh;
	public String name_en;
	
	public MembershipCard (int partnerId, int cardId, String name, String name_zh, String name_en) {
		
		this.partnerId = partnerId;
		this.cardId = cardId;
		this.name = name;
		this.name_zh = name_zh;
		this.name_en = name_en;
	}

	public String getName() {
		
		return UserInfo.COUNTRY.equals("CHN")?name:UserInfo.COUNTRY.equals("TWN")?name_zh:name_en;
	}
}
