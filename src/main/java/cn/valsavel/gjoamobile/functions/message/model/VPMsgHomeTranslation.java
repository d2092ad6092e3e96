/*
 * Serializable holder with one string field, the type of VPMsgHomeListModel.translation.
 */
package cn.valsavel.gjoamobile.functions.message.model;

import java.io.Serializable;

public class VPMsgHomeTranslation implements Serializable {
    public String companyIdStr;
}
