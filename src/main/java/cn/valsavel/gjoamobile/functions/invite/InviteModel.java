/*
 * Serializable record of public fields; extend nests an InviteExtendDetail, itself serializable,
 * while objectId, objects and details hold untyped Object values.
 */
package cn.valsavel.gjoamobile.functions.invite;

import java.io.Serializable;
import java.util.ArrayList;

public class InviteModel implements Serializable {
    public String id;
    public String status;
    public String createTime;
    public Object objectId;
    public ArrayList<Object> objects;
    public ArrayList<Object> details;
    public InviteExtendDetail extend;
}
