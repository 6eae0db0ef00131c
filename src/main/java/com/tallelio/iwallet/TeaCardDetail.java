package com.tallelio.iwallet;

import com.http.ibrand.HttpConfig;

/**
 * The tea card certificate records, listed by date as Time2TeaGiftDetail lists the gifts.
 */
public class TeaCardDetail extends Time2TeaGiftDetail {
	
	@Override
	protected String method() {
		return HttpConfig.T2TCertRecord;
	}
}
