/*
 * Records one usage entry with date, time, voucher number, a string value and descriptions, plus a
 * head flag that both constructors leave false.
 */
package com.tallelio.object;

public class iPointUsage {
	public String date;
	public String time;
	public String value;
	public String voucherNum;
	public String desc;
	public String desc_zh;
	public String desc_en;
	public boolean head = false;
	
	/**
	 * Here voucherNum comes before value, the reverse of the field order. desc_zh and desc_en stay
	 * null.
	 */
	public iPointUsage(String date, String time, String voucherNum, String value, String desc) {
		this.date = date;
		this.time = time;
		this.voucherNum = voucherNum;
		this.value = value;
		this.desc = desc;
	}	
	
	public iPointUsage(String date, String time, String voucherNum, String value, String desc, String desc_zh, String desc_en) {
		this.date = date;
		this.time = time;
		this.voucherNum = voucherNum;
		this.value = value;
		this.desc = desc;
		this.desc_zh = desc_zh;
		this.desc_en = desc_en;
	}	
}
