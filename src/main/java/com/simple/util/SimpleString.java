package com.simple.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleString {
	
	
	/*********
	 * 1. implode --- like PHP's implode function
	 */
	
	public static String implode(String[] stringArray, String delim){
		// Joins items with delim between them, e.g. {"a","b"} and "," give "a,b"; an empty array
		// gives "".
		String str = "";
        for (int i=0;i<stringArray.length;i++) {
              if (i!=0) { str = str +delim; }
              str = str + stringArray[i];
        }
        return str;
	}
	
	
	
	/*********
	 * to currency String format
	 */ 
	
	public static String toCurrencyFormat( double number ){
		return toCurrencyFormat(number, "");
	}
	
	/**
	 * Input that does not parse returns "" instead of throwing.
	 */
	public static String toCurrencyFormat(String number){
		String output = "";
		try{
			output = toCurrencyFormat(Double.parseDouble(number), "");
		} catch(Exception e){
			
		}
		return output;
	}
	
	
	public static String commaFormat(String value){
		String output = "";
		try{
			output = NumberFormat.getInstance().format(Double.parseDouble(value));
		} catch(Exception e){
			
		}
		return output;
	}
	
	public static String commaFormat(String value, boolean decimal){
		String output = "";
		try{
			if( decimal ) output = NumberFormat.getInstance().format(Double.parseDouble(value));
			else output = NumberFormat.getInstance().format((long) Double.parseDouble(value));
		} catch(Exception e){
			
		}
		return output;
	}
	
	
	
	public static String toCurrencyFormat( double number, String sign ){
		NumberFormat fmt = NumberFormat.getCurrencyInstance();   
		// Drops the first character of the currency string for the locale, assumed to be a
		// one-character symbol, e.g. "$1,234.50" with sign "" gives "1,234.50"; a negative number
		// keeps its minus in front. In other locales the result can differ.
		return (number < 0 ? "-" : "") + sign + fmt.format(Math.abs(number)).substring(1);
	}
	
	
	
	/*********
	 * int or double validation
	 */
	
	public static boolean isInt(String s)
	{
	    // Digits only, with an optional leading minus. There is no range check, so long strings
	    // still match.
	    return s.matches("-?\\d+");
	}

	public static boolean isDouble(String s) 
	{
	    // Needs digits on both sides of the point, so ".5" and "5." do not match.
	    return s.matches("-?\\d+(\\.\\d+)?");
	}
	
	
	
	/*********
	 * to money format in String format
	 */
	
	public static String toMoneyFormat(String value){
		String output = "";
		try{
			// Always two decimals with grouping, e.g. "1234.5" gives "1,234.50".
			DecimalFormat df = new DecimalFormat("#,##0.00");
			output = df.format(Double.parseDouble(value));
		} catch(Exception e){
			
		}
		return output;
	}
	
	
	
	/*********
	 * e-mail validation
	 */
	
	public static boolean isEmail(String email){
		boolean isValid = false;

		// The last label must be 2 to 4 letters long; case is ignored through CASE_INSENSITIVE.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			isValid = true;
		}
		
		return isValid;
	}
	
	
	
	
	
}
