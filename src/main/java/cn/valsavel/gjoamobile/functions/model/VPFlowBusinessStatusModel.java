/*
 * Serializable status record for a flow business. Here flowInfo and flowNodeInfo are plain
 * Strings, not the nested VPFlowInfoModel type.
 */
package cn.valsavel.gjoamobile.functions.model;

import java.io.Serializable;

public class VPFlowBusinessStatusModel implements Serializable {
    public String flowId;
    public String id;
    public String ids;
    public String businessId;
    public String nodeId;
    public String flowInfo;
    public String status;
    public String flowNodeInfo;
    public VPTranslationModel translation;
}
