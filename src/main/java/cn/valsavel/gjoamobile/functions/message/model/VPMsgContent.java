/*
 * Serializable holder of one message's public string fields and flag, plus a nested VPTranslation.
 */
package cn.valsavel.gjoamobile.functions.message.model;

import java.io.Serializable;

public class VPMsgContent implements Serializable {
    public String title;
    public String context;
    public VPTranslation translation;
    public String type;
    public boolean meSend;
    public String id;
}
