/*
 * Serializable holder of two strings, birthday and headImg, nested as extend.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class GroupDetailTranslationUserIdStrExtend implements Serializable {

    public String birthday;

    public String headImg;
}
