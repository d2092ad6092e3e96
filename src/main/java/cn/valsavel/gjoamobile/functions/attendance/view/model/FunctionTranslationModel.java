/*
 * Serializable translated text for a function group, used as the grid title.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;

public class FunctionTranslationModel implements Serializable {
    public String typeStr;
}
