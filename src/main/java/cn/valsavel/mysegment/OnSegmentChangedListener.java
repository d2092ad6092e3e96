/*
 * Callback that receives the newly selected segment's index.
 */
package cn.valsavel.mysegment;

/**
 * MySegmentView 选中项变化的回调
 */
public interface OnSegmentChangedListener {
    void onSegmentChanged(int selectedIndex);
}
