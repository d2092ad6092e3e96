/*
 * Serializable company record with a code, a name and a nested extension that holds the logo.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;

public class CompanyInfoModel implements Serializable {
    public String code;
    public String name;
    public CompanyInfoExtendModel extend;
}
