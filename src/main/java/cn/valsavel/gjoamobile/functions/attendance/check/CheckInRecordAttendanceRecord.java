/*
 * Holds the attendance record nested in the check-in response, filled during fastjson parsing.
 * CheckInManager reads its start and end times and results to choose the check-in or check-out
 * dialog.
 */
package cn.valsavel.gjoamobile.functions.attendance.check;

import java.io.Serializable;

class CheckInRecordAttendanceRecord implements Serializable {
  public String id;
  public String userId;
  public String groupId;
  public Object remark;
  public Object ids;
  public String shiftId;
  public String workDayId;
  public String endTime;

  public String startTime;
  public String startResult;
  public String endResult;
  public double startLat;
  public double startLng;
  public double endLat;
  public double endLng;
  public int startTimeGap;
  public int endTimeGap;
  public Object translation;

  public CheckInRecordAttendanceRecord() {}
}
