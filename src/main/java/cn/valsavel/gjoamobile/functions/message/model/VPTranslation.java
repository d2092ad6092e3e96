package cn.valsavel.gjoamobile.functions.message.model;

import java.io.Serializable;

/**
 * Type of VPMsgContent.translation. Its lastMsgTimeStr is a long, unlike the String field of that
 * name in VPMsgHomeListModel.
 */
public class VPTranslation implements Serializable {
    public String sourceUserStr;
    public long lastMsgTimeStr;
}
