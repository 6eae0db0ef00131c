/*
 * Carries one card transaction as strings: date, time, description, amount, post date, code,
 * source currency and amount, billing currency, and a mid value, plus a head flag.
 */
package com.tallelio.object;

public class CardTransactionInfo {
	
	public String date;
	public String time;
	public String description;
	public String amount;
	public String postdate;
	public String code;
	public String srcCurrency;
	public String srcAmount;
	public String billCurrency;
	public String mid;
	/**
	 * The constructor does not set this flag, so it starts false until a caller assigns it.
	 */
	public boolean head;
	
	public CardTransactionInfo(String date, String time, String description, String amount, String postdate, String code, String srcCurrency,String srcAmount, String billCurrency, String mid) {
		this.date = date;
		this.time = time;
		this.description = description;
		this.amount = amount;
		this.postdate = postdate;
		this.code = code;
		this.srcCurrency = srcCurrency;
		this.srcAmount = srcAmount;
		this.billCurrency = billCurrency;
		this.mid = mid;
	}	

}
