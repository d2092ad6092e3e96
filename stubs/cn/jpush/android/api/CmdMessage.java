// Stand-in for the JPush push service's command result (a host, not served by any registry); the
// app only logs it.
package cn.jpush.android.api;

public class CmdMessage {
}
