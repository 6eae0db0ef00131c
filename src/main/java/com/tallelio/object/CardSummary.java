/*
 * Summarizes one card: partner and card ids, localized card and partner names, member and
 * member-card numbers, an image, and a list of LoyaltyPoint balances. The name getters choose the
 * plain, _zh or _en field from UserInfo.COUNTRY. getLpById searches the list by id.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

import java.util.ArrayList;

public class CardSummary {
	
	public String partnerId;
	public String cardId;
	public String cardName;
	public String cardName_zh;
	public String cardName_en;
	public String memberNum;
	public String memberCardNum;
	public String imageUrl;
	public String partnerName;
	public String partnerName_zh;
	public String partnerName_en;
	/**
	 * No constructor fills this list, so it stays null until assigned, and getLpById needs it set
	 * first.
	 */
	public ArrayList<LoyaltyPoint> loyaltyPointList;
	
	/**
	 * The partner names stay null here, so getPartnerName returns null for every country.
	 */
	public CardSummary(String partnerId, String cardId, String cardName, String cardName_zh, String cardName_en, String memberNum, String memberCardNum, String imageUrl) {
		this.partnerId = partnerId;
		this.cardId = cardId;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
		this.memberNum = memberNum;
		this.memberCardNum = memberCardNum;
		this.imageUrl = imageUrl;
	}	
	
	public CardSummary(String partnerId, String partnerName, String partnerName_zh, String partnerName_en, String cardId, String cardName, String cardName_zh, String cardName_en, String memberNum, String memberCardNum, String imageUrl) {
		this.partnerId = partnerId;
		this.partnerName = partnerName;
		this.partnerName_zh = partnerName_zh;
		this.partnerName_en = partnerName_en;
		this.cardId = cardId;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
		this.memberNum = memberNum;
		this.memberCardNum = memberCardNum;
		this.imageUrl = imageUrl;
	}	
	
	public String getCardName() {
		return UserInfo.COUNTRY.equals("CHN")?cardName:UserInfo.COUNTRY.equals("TWN")?cardName_zh:cardName_en;
	}
	
	public String getPartnerName() {
		return UserInfo.COUNTRY.equals("CHN")?partnerName:UserInfo.COUNTRY.equals("TWN")?partnerName_zh:partnerName_en;
	}
	
	/**
	 * Returns the first LoyaltyPoint whose lpId equals the argument, or null. This works on
	 * LoyaltyPoint, not on the LoyaltyPoints type that Card and CardDetail use.
	 */
	public LoyaltyPoint getLpById(String lpId) {
		
		for (int i=0;i<loyaltyPointList.size();i++) {
			
			if (loyaltyPointList.get(i).lpId.equals(lpId)) {
				
				return loyaltyPointList.get(i);}
		}
		return null;
	}
}
