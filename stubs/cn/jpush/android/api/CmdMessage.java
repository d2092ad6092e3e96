// Stand-in for the JPush push service's command result (a host, not served by any registry); the
// app leaves it unread.
package cn.jpush.android.api;

public class CmdMessage {
}
