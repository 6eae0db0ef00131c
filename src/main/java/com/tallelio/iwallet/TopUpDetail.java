package com.tallelio.iwallet;

import com.http.ibrand.HttpConfig;

/**
 * The top-up records, listed by date as Time2TeaGiftDetail lists the gifts.
 */
public class TopUpDetail extends Time2TeaGiftDetail {
	
	@Override
	protected String method() {
		return HttpConfig.T2TViewTopupRecord;
	}
}
