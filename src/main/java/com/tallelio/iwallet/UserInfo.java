/*
 * Keeps session data in static fields: the country code, the card list and the ipoint value. clear
 * resets these, removes the stored username, password and card number, and empties four local
 * database tables. getCard and setCardDetail look up cards in cardList, and initCountry sets
 * COUNTRY from the device locale.
 */
package com.tallelio.iwallet;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.tallelio.object.Card;
import com.tallelio.object.CardDetail;
import com.simple.util.SimpleStorage;
import com.galdeno.ibrand.DB_CardTransactionInfo;
import com.galdeno.ibrand.DB_LoyaltyPointsRecords;
import com.galdeno.ibrand.DB_iPointExchangeUsage;
import com.galdeno.ibrand.DB_iPointUsage;

import java.util.ArrayList;

public class UserInfo {
	
	/**
	 * Holds this default until initCountry runs; TopUpRecordsActivity reads it to choose the
	 * request language.
	 */
	public static String COUNTRY = "TWN";
	public static ArrayList<Card> cardList = null;
	public static String ipoint = null;
	
	public static void clear(Activity activity){
		
		UserInfo.ipoint = null;
		UserInfo.cardList = null;
	    
		SimpleStorage.remove("username", activity);
		SimpleStorage.remove("password", activity);
		SimpleStorage.remove("cardNum", activity);
		
		//clear db
		new DB_LoyaltyPointsRecords(activity).clearAllData();
		new DB_iPointUsage(activity).clearAllData();
		new DB_CardTransactionInfo(activity).clearAllData();
		new DB_iPointExchangeUsage(activity).clearAllData();
	}
	
	/**
	 * Linear search in which both ids must match. It returns the first such card, or null when
	 * none matches.
	 */
	public static Card getCard(String partnerId, String cardId){
		Card card = null;
		for(int i=0 ; i<UserInfo.cardList.size() ; i++){
			if(UserInfo.cardList.get(i).partnerId.equals(partnerId)){
				if(UserInfo.cardList.get(i).cardId.equals(cardId)){
					card = UserInfo.cardList.get(i);
					break;
				}
			}
		}
		return card;
	}
	
	/**
	 * Stores the detail on the Card object held in cardList, so later getCard calls return it.
	 */
	public static void setCardDetail(String partnerId, String cardId, CardDetail cardDetail){
		Card card = getCard(partnerId, cardId);
		card.cardDetail = cardDetail;
	}
	
	public static void initCountry(Activity activity){
		Resources res = activity.getResources();
        Configuration conf = res.getConfiguration();
        // The three-letter ISO country of the current locale; any value other than TWN or CHN
        // becomes ENG.
        String country = conf.locale.getISO3Country();
        if(country.equals("TWN")){
        	country = "TWN";
    	}else if(country.equals("CHN")){
    		country = "CHN";
    	}else{
    		country = "ENG";
    	}
        COUNTRY = country;
		
	}

}
