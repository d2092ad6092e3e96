/*
 * Serializable banner notice carrying top and banner flags and a list of cover images.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BannerNoticeModel implements Serializable {
    public boolean top;
    public boolean banner;
    public ArrayList<BannerNoticeCoverModel> coverImg;
}
