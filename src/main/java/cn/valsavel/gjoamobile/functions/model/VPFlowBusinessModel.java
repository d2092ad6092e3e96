/*
 * Serializable flow business record whose public fields overlap those of VPDataModel. It nests
 * translation, flow-info and business-status objects, all null until set.
 */
package cn.valsavel.gjoamobile.functions.model;

import java.io.Serializable;

public class VPFlowBusinessModel implements Serializable {
    public String id;
    public String ids;
    public String flowId;
    public String nodeId;
    public String businessStatus;
    public String urgent;
    public String flowVersion;
    public String createUser;
    public String createTime;
    public VPTranslationModel translation;
    public VPFlowInfoModel flowInfo;
    public VPFlowBusinessStatusModel flowBusinessStatus;

}
