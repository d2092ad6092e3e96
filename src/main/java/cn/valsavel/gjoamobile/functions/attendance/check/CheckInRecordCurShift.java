/*
 * Holds the current shift from the check-in response, filled during JSON parsing; nothing in
 * CheckInManager reads its fields.
 */
package cn.valsavel.gjoamobile.functions.attendance.check;

import java.io.Serializable;

class CheckInRecordCurShift implements Serializable {
  public String id;
  public String name;
  public String remark;
  public String startTime;
  public String endTime;
  public String restStartTime;
  public String restEndTime;
  public Boolean allowLeavingLate;
  public Boolean allowFifo;
  public Object ids;
  public int allowMin;
  public Object translation;

  public CheckInRecordCurShift() {}
}
