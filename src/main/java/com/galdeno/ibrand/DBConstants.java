/*
 * Column and table name strings shared by the SQLite helpers, grouped by record type. The
 * interface extends BaseColumns, so _ID comes from the platform and is the first entry of both
 * column arrays. Each column array lists its names in the same order as the matching CREATE TABLE
 * in DBHelper. As a result, an array index equals the cursor position of that column in a SELECT *
 * on the table.
 */
package com.galdeno.ibrand;

import android.provider.BaseColumns;

public interface DBConstants extends BaseColumns {
    //CardCustomerInfo
    static final String loginName = "loginName";
    static final String cardNumber = "cardNumber";
    static final String registrationDate = "registrationDate";
    static final String realName = "realName";
    static final String email = "email";
    static final String mobile = "mobile";
    static final String idType = "idType";
    static final String idNum = "idNum";
    static final String userStatusName = "userStatusName";
    static final String userStatus = "userStatus";
    static final String userStatusName_zh = "userStatusName_zh";
    static final String cardStatus = "cardStatus";
    static final String cardStatusName = "cardStatusName";
    static final String cardStatusName_zh = "cardStatusName_zh";
    static final String balance = "balance";

    //CardBalanceInfo
    static final String cardCurrency = "cardCurrency";

    /**
     * Sixteen names, _ID first. The order must stay in step with the CardCustomerInfoResult
     * statement in DBHelper, or index-based reads drift by one or more columns.
     */
    static final String[] memberinfoColumns = new String[] {
            _ID, loginName, cardNumber, registrationDate, realName, email, mobile, idType, idNum, userStatusName, userStatus, userStatusName_zh, cardStatus, cardStatusName, cardStatusName_zh, balance
    };
    /**
     * Starts as sixteen null slots, one per entry of memberinfoColumns. As a static array in an
     * interface, it is a single instance for the whole process, and its elements can be written
     * even though the reference is final.
     */
    static final String[] resultMemberinfo = new String[memberinfoColumns.length];

    // T2TSummary
    static final String T2TmemberNumber = "memberNum";
    static final String T2Tname = "name";
    /**
     * T2Tmobile and T2Temail hold the same strings as mobile and email above, so either constant
     * names the same column.
     */
    static final String T2Tmobile = "mobile";
    static final String T2Temail = "email";
    static final String T2TregistrationDate = "registrationDate";
    static final String T2Tcert = "cert";
    static final String T2Ttv = "tv";

    static final String[] T2TSummaryColumns = new String[] {
            _ID, T2TmemberNumber, T2Tname, T2Tmobile, T2Temail, T2TregistrationDate, T2Tcert, T2Ttv
    };
    /**
     * Eight null slots, one per name in T2TSummaryColumns, shared process-wide like
     * resultMemberinfo.
     */
    static final String[] resultT2TSummary = new String[T2TSummaryColumns.length];


    //t2tcert
    static final String T2TcertDate = "T2TcertDate";
    static final String T2TcertTime = "T2TcertTime";
    static final String T2TcertDesc = "T2TcertDesc";
    static final String T2TcertValue = "T2TcertValue";


    //t2tgift
    static final String T2TgiftDate = "T2TtvDate";
    static final String T2TgiftValue = "T2TtvValue";
    static final String T2TgiftDesc = "T2TtvDesc";

    //t2ttv
    static final String T2TtvDate = "T2TtvDate";
    static final String T2TtvTime = "T2TtvTime";
    static final String T2TtvDesc = "T2TtvDesc";
    static final String T2TtvValue = "T2TtvValue";


    //Member Information Table / List
    static final String CardCustomerInfoResult = "CardCustomerInfoResult";
    static final String CardBalanceInfoResult = "CardBalanceInfoResult";
    static final String CardTransactionInfoResult = "CardTransactionInfoResult";
    static final String T2TSummaryResult = "T2TSummaryResult";
    static final String T2TGiftRecordResult = "T2TGiftRecordResult";
    static final String T2TCertRecordResult = "T2TCertRecordResult";
    static final String T2TTVRecordResult = "T2TTVRecordResult";

}
