/*
 * Groups CompanyModel lists by authorisation scope. Gson's SerializedName maps the JSON keys
 * public, company, department, position and role; "public" is a Java keyword, so it lands in
 * publicAuth.
 */
package cn.valsavel.utils.util.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PublicAuthModel implements Serializable {

    @SerializedName("public")
    public List<CompanyModel> publicAuth;
    @SerializedName("company")
    public List<CompanyModel> company;
    @SerializedName("department")
    public List<CompanyModel> department;
    @SerializedName("position")
    public List<CompanyModel> position;
    @SerializedName("role")
    public List<CompanyModel> role;

}
