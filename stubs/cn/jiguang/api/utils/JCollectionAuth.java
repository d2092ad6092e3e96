// Stand-in for the JPush push service's consent switch (a host, not served by any registry): the
// stand-in collects nothing either way.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
    }
}
