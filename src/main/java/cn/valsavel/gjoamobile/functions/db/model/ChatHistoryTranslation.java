/*
 * Serializable pair of strings, nested as the translation field of ChatHistory.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class ChatHistoryTranslation implements Serializable {

    public String sourceUserStr;

    public String createTimeStr;
}
