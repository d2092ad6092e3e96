/*
 * General Serializable model with public fields for flow business records and for display items,
 * nesting flow-info, business, business-status and translation objects. It is recursive: datas and
 * flowInfos hold further VPDataModel lists, so one instance can form a tree. The two extra
 * constructors set only the display fields title, iconId and optionally subtitle, and leave
 * everything else at defaults.
 */
package cn.valsavel.gjoamobile.functions.model;

import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import java.io.Serializable;
import java.util.List;

public class VPDataModel implements Serializable {
    public String id;
    public String ids;
    public String flowId;
    public String businessId;
    public String nodeId;
    public String businessStatus;
    public String massageType;
    public String flowName;
    public String flowType;
    public String urgent;
    public String createUser;
    public String createName;
    public String createTime;
    public String targetName;
    public String targetId;
    public String value;
    public String context;
    public String label;
    public String updateTime;
    public String massageStatus;

    public VPFlowBusinessModel flowBusiness;
    public VPFlowInfoModel flowInfo;
    public boolean isSelect;

    public VPTranslationModel translation;
    /**
     * Both child lists are null until assigned, so iterate them only after a null check.
     */
    public List<VPDataModel> datas;
    /**
     * Kept as a raw String, not a parsed object.
     */
    public String functionConfig;

    public String title;
    public String subtitle;
    public String icon;
    /**
     * iconId and badge are ints, so when unset they read 0 rather than null.
     */
    public int iconId;
    public int badge;
    public boolean canShowSelect;
    public List<VPDataModel> flowInfos;
    public List<FunctionModel> functionChildren;
    public VPFlowBusinessStatusModel flowBusinessStatus;

    public VPDataModel() {
    }

    public VPDataModel(String title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }

    public VPDataModel(String title, String subtitle, int iconId) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconId = iconId;
    }
}
