// Stand-in for the outside SDK's logger (not served by any registry): logs through android.util.Log.
package com.bokecc.sskt.base.util;

import android.util.Log;

public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
