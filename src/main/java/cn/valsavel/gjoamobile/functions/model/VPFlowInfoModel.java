/*
 * Serializable description of one flow, with public string fields for identity, version, creation
 * and update details and a nested VPTranslationModel.
 */
package cn.valsavel.gjoamobile.functions.model;

import java.io.Serializable;

public class VPFlowInfoModel implements Serializable {
    public String id;
    public String ids;
    public String flowName;
    public String flowType;
    public String flowParent;
    public String flowVersion;
    public String flowCommon;
    public String flowRemark;
    public String createUser;
    public String createName;
    public String createTime;
    public String updateName;
    public String updateUser;
    public String updateTime;
    public String flowStatus;
    public String conditionInfo;
    /**
     * Held as a String, so sorting by it compares text, and "10" sorts before "9".
     */
    public String flowOrder;
    public String icon;
    public VPTranslationModel translation;
}
