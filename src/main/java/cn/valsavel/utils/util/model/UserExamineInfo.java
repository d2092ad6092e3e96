/*
 * Serializable pair of a company id and an integer count.
 */
package cn.valsavel.utils.util.model;

import java.io.Serializable;

public class UserExamineInfo implements Serializable{
    public String companyId;
    public int num;
}
