/*
 * Serializable function entry that serves both as a group and as a leaf. The list views read list
 * or children for nested entries, translation for a title, config to open a target, and the
 * nullable isTop and isFrequent flags.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;
import java.util.List;

public class FunctionModel implements Serializable {
    public String functionId;
    public String config;
    public String functionType;
    public String functionKey;
    public String functionName;
    public String useType;
    public String useCount;
    /**
     * Boxed so that it can be null; the list views treat null as false.
     */
    public Boolean isTop;
    public List<FunctionModel> children;
    public FunctionTranslationModel translation;
    public String userConfig;
    public Boolean isFrequent;
    public String orderNum;
    public FunctionExtendModel extend;
    public String description;
    public List<FunctionModel> list;
}
