/*
 * Top-level check-in response; CheckInManager parses it and acts only when check is 0 or 1.
 */
package cn.valsavel.gjoamobile.functions.attendance.check;

import java.io.Serializable;

public class CheckInRecordEntity implements Serializable {
  public String serverTime;
  public int check; // 1 打卡成功
  public CheckInRecordCurShift curShift;
  public CheckInRecordAttendanceRecord attendanceRecord;
}
