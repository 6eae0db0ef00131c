/*
 * Holds a cardholder's member and card numbers, name, mobile, email, registration date, and lists
 * of LoyaltyPoints and Agreement objects. getLpById finds one LoyaltyPoints entry by its id.
 */
package com.tallelio.object;

import java.util.ArrayList;

public class CardDetail {
	
	public String memberNum;
	public String cardNum;
	public String name;
	public String mobile;
	public String email;
	public String registrationDate;
	public ArrayList<LoyaltyPoints> loyaltyPointsList;
	public ArrayList<Agreement> agreementList;
	
	/**
	 * With this constructor, agreementList stays null.
	 */
	public CardDetail(String memberNum, String cardNum, String name, String mobile, String email, String registrationDate, ArrayList<LoyaltyPoints> loyaltyPoints) {
		this.memberNum = memberNum;
		this.cardNum = cardNum;
		this.name = name;
		this.mobile = mobile;
		this.email = email;
		this.registrationDate = registrationDate;
		this.loyaltyPointsList = loyaltyPoints;
	}
	
	public CardDetail(String memberNum, String cardNum, String name, String mobile, String email, String registrationDate, ArrayList<LoyaltyPoints> loyaltyPoints, ArrayList<Agreement> agreementList) {
		this.memberNum = memberNum;
		this.cardNum = cardNum;
		this.name = name;
		this.mobile = mobile;
		this.email = email;
		this.registrationDate = registrationDate;
		this.loyaltyPointsList = loyaltyPoints;
		this.agreementList = agreementList;
	}	
	
	/**
	 * Returns the first entry in list order whose lpId equals the argument, or null if none does.
	 * The list must be non-null, and every entry scanned must have a non-null lpId.
	 */
	public LoyaltyPoints getLpById(String lpId) {
		
		for (int i=0;i<loyaltyPointsList.size();i++) {
			
			if (loyaltyPointsList.get(i).lpId.equals(lpId)) {
				
				return loyaltyPointsList.get(i);}
		}
		return null;
	}
}
