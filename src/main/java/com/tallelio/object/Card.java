/*
 * Represents a card with localized card, partner and lp names, an image, a display order, a
 * numeric balance, an optional CardDetail and a list of LoyaltyPoints. Five constructors each fill
 * a different subset of fields and leave the rest null or zero. The name getters choose the plain,
 * _zh or _en variant from UserInfo.COUNTRY at call time. getLpById looks up a loyaltyPointsList
 * entry by id.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

import java.util.ArrayList;

public class Card {
	
	public String partnerId;
	public String partnerName;
	public String partnerName_zh;
	public String partnerName_en;
	public String cardId;
	public String cardName;
	public String cardName_zh;
	public String cardName_en;
	public String imageUrl;
	public int order;
	public String lpId;
	public String lpName;
	public String lpName_zh;
	public String lpName_en;
	public double balance;
	public CardDetail cardDetail;
	/**
	 * No constructor assigns cardDetail or this list, so both must be set directly before
	 * getLpById is used.
	 */
	public ArrayList<LoyaltyPoints> loyaltyPointsList;
	
	public Card(String partnerId, String cardId, String cardName, String cardName_zh, String cardName_en, String imageUrl, int order) {
		this.partnerId = partnerId;
		this.cardId = cardId;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
		this.imageUrl = imageUrl;
		this.order = order;
	}	
	
	public Card(String partnerId, String partnerName, String partnerName_zh, String partnerName_en, String cardId, String cardName, String cardName_zh, String cardName_en, String imageUrl, int order) {
		this.partnerId = partnerId;
		this.partnerName = partnerName;
		this.partnerName_zh = partnerName_zh;
		this.partnerName_en = partnerName_en;
		this.cardId = cardId;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
		this.imageUrl = imageUrl;
		this.order = order;
	}
		
	public Card(String partnerId, String cardId, String cardName, String cardName_zh, String cardName_en) {
		this.partnerId = partnerId;
		this.cardId = cardId;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
	}

	/**
	 * Here cardId comes second, ahead of the partner names, unlike the ten-argument form. Since
	 * every argument is a String, swapping them still compiles.
	 */
	public Card(String partnerId, String cardId,  String partnerName, String partnerName_zh, String partnerName_en, String cardName, String cardName_zh, String cardName_en) {
		
		this.partnerId = partnerId;
		this.cardId = cardId;
		this.partnerName = partnerName;
		this.partnerName_zh = partnerName_zh;
		this.partnerName_en = partnerName_en;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
	}	
	
	/**
	 * This is the only constructor that sets lpId, the lp names and balance. It leaves partnerId,
	 * the partner names and imageUrl null.
	 */
	public Card(String cardId, String cardName, String cardName_zh, String cardName_en,String lpId, String lpName, String lpName_zh, String lpName_en, double balance) {
		this.cardId = cardId;
		this.cardName = cardName;
		this.cardName_zh = cardName_zh;
		this.cardName_en = cardName_en;
		this.lpId = lpId;
		this.lpName = lpName;
		this.lpName_zh = lpName_zh;
		this.lpName_en = lpName_en;
		this.balance = balance;
	}	
	
	public String getCardName() {
		return UserInfo.COUNTRY.equals("CHN")?cardName:UserInfo.COUNTRY.equals("TWN")?cardName_zh:cardName_en;
	}	
	
	public String getLpName() {
		return UserInfo.COUNTRY.equals("CHN")?lpName:UserInfo.COUNTRY.equals("TWN")?lpName_zh:lpName_en;
	}
	
	public String getPartnerName() {
		return UserInfo.COUNTRY.equals("CHN")?partnerName:UserInfo.COUNTRY.equals("TWN")?partnerName_zh:partnerName_en;
	}
	
	/**
	 * Returns the first entry whose lpId equals the argument, or null if none does. Every entry
	 * scanned must have a non-null lpId, because that value is the equals receiver.
	 */
	public LoyaltyPoints getLpById(String lpId) {
		
		for (int i=0;i<loyaltyPointsList.size();i++) {
			
			if (loyaltyPointsList.get(i).lpId.equals(lpId)) {
				
				return loyaltyPointsList.get(i);}
		}
		return null;
	}
}
