// Stand-in for the Baidu location SDK's options (a host device, not served by any registry). The
// stand-in client gives one fix per start, from the platform's last known location, so none of
// these settings changes what it reports.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    public enum FirstLocType {
        ACCURACY_IN_FIRST_LOC
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setNeedNewVersionRgc(boolean needNewVersionRgc) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setFirstLocType(FirstLocType firstLocType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setOpenGnss(boolean openGnss) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    public void setWifiCacheTimeOut(int timeOut) {
    }

    public void setEnableSimulateGnss(boolean enableSimulateGnss) {
    }
}
