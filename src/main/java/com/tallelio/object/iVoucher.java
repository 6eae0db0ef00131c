/*
 * Groups a voucher's name, balance, and issue and expiry dates as strings with its list of
 * iVoucherItem entries. The list reference passed in is kept.
 */
package com.tallelio.object;

import java.util.ArrayList;

public class iVoucher {

	public String voucherName;
	public String issueDate;
	public String expiryDate;
	public String balance;
	public ArrayList<iVoucherItem> items;
	
	public iVoucher(String voucherName, String balance, String issueDate, String expiryDate, ArrayList<iVoucherItem> items) {
		this.voucherName = voucherName;
		this.balance = balance;
		this.issueDate = issueDate;
		this.expiryDate = expiryDate;
		this.items = items;
	}
}
