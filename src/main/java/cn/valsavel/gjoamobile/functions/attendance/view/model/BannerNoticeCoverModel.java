/*
 * Serializable holder for one banner notice cover image, identified by its id.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;

public class BannerNoticeCoverModel implements Serializable {
    public String id;
}
