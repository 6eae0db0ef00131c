/*
 * Holds one top-up entry as strings: date, time, type, status, statusName, amount and description,
 * plus a head flag that the constructor leaves false.
 */
package com.tallelio.object;

public class TopUpRecord {
	
	public String date;
	public String time;
	public String type;
	public String status;
	public String statusName;
	public String amount;
	public String desc;
	public boolean head = false;
	
	public TopUpRecord (String date, String time, String type, String status, String statusName, String amount, String desc) {
		this.date = date;
		this.time = time;
		this.type = type;
		this.status = status;
		this.statusName = statusName;
		this.amount = amount;
		this.desc = desc;
	}
}
