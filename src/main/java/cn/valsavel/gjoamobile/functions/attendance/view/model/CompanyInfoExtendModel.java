/*
 * Serializable extension data for a company, holding only a logo string.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;

public class CompanyInfoExtendModel implements Serializable {
    public String logo;
}
