/*
 * Flattens one voucher usage event into a single row. It holds the voucher number, balance, and
 * issue and expiry dates, then the event's date, time, value, a description in three variants, and
 * an optional cash value. Each of the three constructors extends the argument list of the one
 * before, so the shorter forms leave desc_zh, desc_en or cashValue null. head is false after every
 * constructor.
 */
package com.tallelio.object;

public class iVoucherUsage {
	public String voucherNum;
	public String balance;
	public String issueDate;
	public String expiryDate;
	public String date;
	public String time;
	public String value;
	public String desc;
	public String desc_zh;
	public String desc_en;
	public String cashValue;
	public boolean head = false;
	
	/**
	 * With this form, desc_zh, desc_en and cashValue stay null. Use the eleven-argument form to
	 * set cashValue.
	 */
	public iVoucherUsage(String voucherNum, String balance, String issueDate, String expiryDate, String date, String time, String value, String desc) {
		this.voucherNum = voucherNum;
		this.balance = balance;
		this.issueDate = issueDate;
		this.expiryDate = expiryDate;
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
	}	
	
	public iVoucherUsage(String voucherNum, String balance, String issueDate, String expiryDate, String date, String time, String value, String desc, String desc_zh, String desc_en) {
		this.voucherNum = voucherNum;
		this.balance = balance;
		this.issueDate = issueDate;
		this.expiryDate = expiryDate;
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
	}	
	
	public iVoucherUsage(String voucherNum, String balance, String issueDate, String expiryDate, String date, String time, String value, String desc, String desc_zh, String desc_en, String cashValue) {
		this.voucherNum = voucherNum;
		this.balance = balance;
		this.issueDate = issueDate;
		this.expiryDate = expiryDate;
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
		this.cashValue = cashValue;
	}	
}
