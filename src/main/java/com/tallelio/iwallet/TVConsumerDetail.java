package com.tallelio.iwallet;

import com.http.ibrand.HttpConfig;

/**
 * The travel-voucher usage records, listed by date as Time2TeaGiftDetail lists the gifts.
 */
public class TVConsumerDetail extends Time2TeaGiftDetail {
	
	@Override
	protected String method() {
		return HttpConfig.T2TTVRecord;
	}
}
