/*
 * Serializable holder of three strings, nested as the translation field of
 * GroupDetailTranslationUserIdStrUser.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class GroupDetailTranslationUserIdStrUserTranslation implements Serializable {

    public String createUserStr;

    public String lastLoginTimeStr;

    public String createDateStr;
}
