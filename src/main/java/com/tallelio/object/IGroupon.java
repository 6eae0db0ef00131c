/*
 * Stores a voucher's number, balance, issue and expiry dates, and cash and initial values as
 * strings, along with a list of iVoucherUsage entries.
 */
package com.tallelio.object;

import java.util.ArrayList;

public class IGroupon {
	
	public String voucherNum;
	public String balance;
	public String issueDate;
	public String expiryDate;
	public String cashValue;
	public String initialValue;
	public ArrayList<iVoucherUsage> iVoucherUsageList;

	/**
	 * The initial argument is stored in initialValue, and iVoucherUsageList stays null.
	 */
	public IGroupon (String voucherNum, String balance, String issueDate, String expiryDate, String cashValue, String initial) {
		
		this.voucherNum = voucherNum;
		this.balance = balance;
		this.issueDate = issueDate;
		this.expiryDate = expiryDate;
		this.cashValue = cashValue;
		this.initialValue = initial;
	}
}
