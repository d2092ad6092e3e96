/*
 * Serializable data holder of seven public string fields, with no methods or checks, so any field
 * may be null.
 */
package cn.valsavel.gjoamobile.functions.invite;

import java.io.Serializable;

public class InviteExtendDetail implements Serializable {

    public String department;
    public String role;
    public String companyId;
    public String companyName;
    public String position;
    public String validateDate;
    public String tags;
}
