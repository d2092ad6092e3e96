/*
 * Serializable bag of String fields, each ending in Str. It is the translation type shared by
 * VPDataModel, VPFlowBusinessModel, VPFlowBusinessStatusModel and VPFlowInfoModel.
 */
package cn.valsavel.gjoamobile.functions.model;

import java.io.Serializable;

/**
 * Each field is an independent nullable String that nothing here fills or checks, so readers must
 * handle null for any entry.
 */
public class VPTranslationModel implements Serializable {
    public String flowIdStr;
    public String businessTypeStr;
    public String businessStatusStr;
    public String createUserStr;
    public String createTimeStr;
    public String flowTypeStr;
    public String type1Str;
    public String formTypeStr;
    /**
     * Start and end times are separate strings, so no order between them is enforced here.
     */
    public String startTimeStr;
    public String endTimeStr;
    public String submitTimeStr;
    public String timeStr;
    public String submitUserStr;
    public String regionStr;
    public String provinceStr;
    public String cityStr;
    public String villageStr;
    public String townStr;
    public String statusStr;
    public String szydIdStr;
    public String passUserStr;
    public String passTimeStr;
    public String monthsStr;
    public String quarterStr;
    public String halfYearStr;
    public String fourQuartersStr;
    public String festivalStr;
}
