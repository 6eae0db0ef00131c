package com.tallelio.iwallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shared constants and helpers for push messages.
 */
public final class CommonUtilities {
	
    // GCM sender id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    public static final String TAG = "iWallet";
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.tallelio.iwallet.DISPLAY_MESSAGE";
	
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param bundle message to be displayed.
     */
    static void displayMessage(Context context, Bundle bundle) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
}
