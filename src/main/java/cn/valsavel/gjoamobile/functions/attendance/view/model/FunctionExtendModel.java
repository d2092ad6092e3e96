/*
 * Serializable extension data for a function entry, holding only an icon string.
 */
package cn.valsavel.gjoamobile.functions.attendance.view.model;

import java.io.Serializable;

public class FunctionExtendModel implements Serializable {
    public String icon;
}
