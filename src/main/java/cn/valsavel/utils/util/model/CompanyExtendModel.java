/*
 * Serializable holder for a company's extended profile, such as contact details and logo
 * references, nested under CompanyModel.extend.
 */
package cn.valsavel.utils.util.model;

import java.io.Serializable;

public class CompanyExtendModel implements Serializable {

    public String companyPhone;
    public String address;
    public String establishmentDate;
    public String legalPerson;
    public String companyEmail;
    public String logo;
    public String scale;
    public String leftLogo;
    public String bottomLogo;
}
