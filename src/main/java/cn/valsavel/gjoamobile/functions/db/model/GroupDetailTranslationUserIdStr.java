/*
 * Serializable node pairing a user object with an extend object, nested as
 * GroupDetailTranslation.userIdStr.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class GroupDetailTranslationUserIdStr implements Serializable {

    public GroupDetailTranslationUserIdStrUser user;

    public GroupDetailTranslationUserIdStrExtend extend;
}
