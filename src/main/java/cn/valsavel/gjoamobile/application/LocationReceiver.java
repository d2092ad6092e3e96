/*
 * Handles each location result from the Baidu location client. On every result it first stops the
 * client, then forwards the coordinates and address to CheckInManager, but only for successful fix
 * types. Because the client is stopped even on a failed fix, the 3000 ms scan span set in
 * MyApplication yields at most one callback per start, and another reading needs a new start.
 */
package cn.valsavel.gjoamobile.application;

import cn.valsavel.gjoamobile.functions.attendance.check.CheckInManager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;

/**
 * 定位监听
 */
public class LocationReceiver extends BDAbstractLocationListener {
    /**
     * This is held only to reach the application's locationClient so the client can be stopped.
     */
    private final MyApplication application;

    public LocationReceiver(MyApplication application) {
        this.application = application;
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        double latitude = bdLocation.getLatitude();    //获取纬度信息
        double longitude = bdLocation.getLongitude();    //获取经度信息
        float radius = bdLocation.getRadius();    //获取定位精度
        String coorType = bdLocation.getCoorType();    //获取经纬度坐标类型
        int errorCode = bdLocation.getLocType();
        String address = bdLocation.getAddrStr();//获取地址描述
        // The client is stopped before the result code is checked, so a failed fix also ends
        // updates until startLocation is called again.
        if (application.locationClient != null) {//关闭定位
            application.locationClient.stop();
        }
        // 61 卫星定位、66 离线定位、161 网络定位为成功；其他错误码是定位失败，坐标无效，不上报
        if (errorCode != BDLocation.TypeGpsLocation && errorCode != BDLocation.TypeOffLineLocation && errorCode != BDLocation.TypeNetWorkLocation) {
            return;
        }
        // Only latitude, longitude and address are passed on; radius and coordinate type are read
        // but unused.
        CheckInManager.getInstance(MyApplication.getInstance()).reportLocation(latitude, longitude, address);
    }
}
