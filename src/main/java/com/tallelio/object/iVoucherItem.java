package com.tallelio.object;

public class iVoucherItem {
	
	public String date;
	public String time;
	public String desc;
	public String value;
	
	/**
	 * The constructor takes value before desc, the reverse of the field order.
	 */
	public iVoucherItem(String date, String time, String value, String desc) {
		this.date = date;
		this.time = time;
		this.value = value;
		this.desc = desc;
	}
}
