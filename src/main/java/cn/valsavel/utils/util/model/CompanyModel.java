/*
 * Serializable organisation entry with its identifiers, type, code, status and optional extended
 * profile.
 */
package cn.valsavel.utils.util.model;

import java.io.Serializable;

public class CompanyModel implements Serializable {

    public String objectId;
    public String objectName;
    public String type;
    public String code;
    public String status;
    public CompanyExtendModel extend;

}
