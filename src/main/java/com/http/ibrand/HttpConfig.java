/*
 * Global request settings for the web service: the base URL, form-field names, fixed field values,
 * request name strings, and per-request values that callers assign before sending. Every field is
 * public, static and non-final, so any code can read or replace it, and the values persist across
 * requests. Key_name and Key_value form the header that HttpService.HttpPost adds to every post.
 * Because HttpRetriever.getData drops any pair whose value is null, a value field left unassigned
 * keeps its field out of the form.
 */
package com.http.ibrand;

public class HttpConfig {
	//-----------------Parameters for Send to Server----------------------------------//	
	public static String Domain = "https://www.service.example";
    /**
     * Built from Domain once during class initialization; assigning Domain afterwards leaves URL
     * unchanged. The result ends in a slash.
     */
    public static String URL = Domain+"/WcfServiceApp/Service1.svc/";
	public static String login_name_key = "name";
	public static String login_password_key = "password";
	public static String card_number_key = "cardno";
	public static String platform_key = "platform";
	/**
	 * Kept as a String because HttpRetriever.getData takes String arrays for both names and
	 * values.
	 */
	public static String platform_value = "4";
	public static String fromdate_key = "fromdate";
	public static String todate_key = "todate";
	public static String from_key = "from";	
	public static String to_key = "to";
	public static String lang_key = "lang";
	/**
	 * Read by HttpService.HttpPost as the header name and value attached to each post.
	 */
	public static String Key_name = "secret";
	public static String Key_value = "YOUR_API_SECRET";
	public static String code_key = "code";
	public static String topup_amount_key = "amount";
	public static String topup_TV_key = "TopupTV";
	public static String type_key = "type";
	/**
	 * Like platform_value, this is a fixed string rather than one assigned per request.
	 */
	public static String type_value = "2";
	
	//-----------------Values for Send to Server----------------------------------//
	public static String login_name_value;
	public static String login_password_value;
	public static String card_number_value;
	public static String from_value;
	public static String to_value;
	public static String fromdate_value;
	public static String todate_value;
	public static String code_value;	
	public static String topup_amount_value;
	public static String topup_TV_value;
	public static String lang_value;
	
	//--------------Server Response--------------------------------------------//	
	public static String Result = "Result";
	
	//---Parameters for getData from each request---//		
	public static String Login = "PostLogin";	
	public static String Register = "PostCardUserRegistration";
	
	//---Parameters for DISCOVER---//
	public static String CardDetail = "iMemberPartnerCardDetail";
	public static String iMemberLoyaltyPointsUsage = "iMemberLoyaltyPointUsage";
	
	//---Parameters for RECEIVE---//
	public static String iMemberPartnerCardList = "iMemberPartnerCardList";
	public static String iMemberCardSummary = "iMemberCardSummary";
	public static String BilateralAgreementList = "BilateralAgreementList";
	public static String BilateralAgreementProductService = "BilateralAgreementProductService";
	public static String iVoucherUsage = "iVoucherUsage";
	public static String iPointUsage = "iPointUsage";
	public static String iMemberPointExchangeInfo = "iMemberPointExchangeInfo";
	public static String iMemberPointExchangeAction = "iMemberPointExchangeAction";
	public static String iMemberTargetLoyaltyPointExchangeInfo = "iMemberTargetLoyaltyPointExchangeInfo";
	
	//---Parameters for TRANSFER OUT---//
	public static String iMemberiBrandCardTopup = "iMemberiBrandCardTopup";
	public static String iMemberiBrandCardTopupHistory = "iMemberiBrandCardTopupHistory";
	
	public static String PostCardLoginPasswordUpdate = "PostCardLoginPasswordUpdate";
	
	//---Parameters for SETTING---//
	public static String iWalletLanguageUpdate = "iWalletLanguageUpdate";
	public static String iWalletRegisterMemberCardList = "iWalletRegisterMemberCardList";
	public static String iWalletRegisterMemberCardAction = "iWalletRegisterMemberCardAction";
	
	//---Parameters for Send to Server---//
	public static String CardCustomerInfo = "PostCardCustomerInfo";
	public static String Card_Balance = "PostCardBalanceInfo";
	public static String CardTransactionInfo = "PostCardTransactionInfo";
	public static String T2TSummary = "PostT2TSummary";
	public static String T2TCertRecord = "PostT2TCertRecord";
	public static String T2TTVRecord = "PostT2TTVRecord";
	public static String T2TGiftRecord = "PostT2TGiftRecord";
	public static String PostCardTopup = "PostCardTopup";
	public static String T2TViewTopupRecord = "PostT2TViewTopupRecord";
	
	//------- Device Token -------//
	public static String ActivateDeviceToken = "PostActivateDeviceToken";
	public static String DeleteDeviceToken = "PostDeleteDeviceToken";
	public static String DeactivateDeviceToken = "PostDeactivateDeviceToken";
}
