// Stand-in for the Baidu location SDK's listener (a host device, not served by any registry):
// told of each fix.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
