// Stand-in for the myTarget SDK: the device's token sent in bid requests
package com.my.target.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class MyTargetManager {
    private MyTargetManager() {
    }

    /** A token kept for the device once created */
    public static synchronized String getBidderToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mytarget_prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("bidder_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("bidder_token", token).apply();
        }
        return token;
    }
}
