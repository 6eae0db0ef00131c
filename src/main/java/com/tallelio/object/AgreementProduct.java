/*
 * Describes a product tied to a partner. It holds a localized name and description, a price
 * string, an optional currency, photos, and per-card point values kept in nested Point objects.
 * getName and getDesc choose the plain, _zh or _en field from UserInfo.COUNTRY, checked at call
 * time. getPointById searches points for the entry that matches both a card id and an lp id.
 */
package com.tallelio.object;

import com.tallelio.iwallet.UserInfo;

import java.util.ArrayList;

public class AgreementProduct {
	public String partnerId;
	public String psId;
	public String code;
	public String name;
	public String name_zh;
	public String name_en;
	public String desc;
	public String desc_zh;
	public String desc_en;
	public String price;
	public String currency;
	public ArrayList<Photo> photos;
	public ArrayList<Point> points;
	
	/**
	 * Sets every field except currency, which stays null. The name arguments come before code
	 * here, although code is declared first among the fields.
	 */
	public AgreementProduct(String partnerId, String psId, String name, String name_zh, String name_en, String code,String desc,String desc_zh, String desc_en, String price, ArrayList<Photo> photos,ArrayList<Point> points) {
		this.partnerId = partnerId;
		this.psId = psId;
		this.name = name;
		this.name_zh = name_zh;
		this.name_en = name_en;
		this.code = code;
		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
		this.price = price;
		this.photos = photos;	
		this.points = points;	
	}	
	public AgreementProduct(String partnerId, String psId, String name, String name_zh, String name_en, String code,String desc,String desc_zh, String desc_en, String price, String currency, ArrayList<Photo> photos,ArrayList<Point> points) {
		this.partnerId = partnerId;
		this.psId = psId;
		this.name = name;
		this.name_zh = name_zh;
		this.name_en = name_en;
		this.code = code;
		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
		this.price = price;
		this.currency = currency;	
		this.photos = photos;	
		this.points = points;	
	}		
	
	public String getName() {
		
		return UserInfo.COUNTRY.equals("CHN")?name:UserInfo.COUNTRY.equals("TWN")?name_zh:name_en;
	}
	
	public String getDesc() {
		
		return UserInfo.COUNTRY.equals("CHN")?desc:UserInfo.COUNTRY.equals("TWN")?desc_zh:desc_en;
	}	
	
	/**
	 * Scans the list in order and returns the first Point whose cardId and lpId both match, or
	 * null if none does. Both arguments must be non-null because each is the equals receiver. A
	 * Point with null ids never matches, and points itself must be non-null.
	 */
	public Point getPointById(String cardId, String lpId) {
		
		for (int i=0;i<points.size();i++) {
			
			if (cardId.equals(points.get(i).cardId) && lpId.equals(points.get(i).lpId)) {
				
				return points.get(i);}
		}
		return null;
	}

	public static class Point {
		public String cardId;
		public String lpId;
		public String value;
		
		public Point(String cardId, String lpId,String value) {
			this.cardId = cardId;
			this.lpId = lpId;
			this.value = value;
		}			
	}
	
	public static class Photo {
		
		public String photoId;
		public String imageUrl;
		
		public Photo(String photoId, String imageUrl) {
			this.photoId = photoId;
			this.imageUrl = imageUrl;
		}				
	}
}
