/*
 * Serializable node nested in ChatUserModel.translation, holding a userIdStr object and a
 * joinTimeStr string.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class GroupDetailTranslation implements Serializable {

    public GroupDetailTranslationUserIdStr userIdStr;

    public String joinTimeStr;
}
