/*
 * A TextView that works as a drop-down picker. attachDataSource stores the list, wraps it in an
 * ArrayAdapter for a modal ListPopupWindow anchored to this view, and shows the first item's
 * toString. A click opens the popup only when there are items. Picking a row dismisses the popup,
 * updates selectedIndex and the text through setSelectedIndex, then calls the registered listener.
 */
package cn.valsavel.gjoamobile.functions.attendance.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选择：显示选中项的文字（toString），点击弹出全部选项，选中后回调监听
 */
public class NiceSpinner extends TextView {

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(NiceSpinner parent, View view, int position, long id);
    }

    public List<?> items = new ArrayList<>();
    /**
     * Index into items of the shown entry. attachDataSource resets it to 0, and it changes only
     * through setSelectedIndex, which ignores out-of-range values.
     */
    public int selectedIndex = 0;
    public ListPopupWindow popupWindow;
    public OnSpinnerItemSelectedListener onSpinnerItemSelectedListener;

    public NiceSpinner(Context context) {
        super(context);
        init(context);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        popupWindow = new ListPopupWindow(context);
        popupWindow.setAnchorView(this);
        popupWindow.setModal(true);
        // Row clicks arrive here and click on the text opens the popup, so both paths are wired
        // once per instance from either constructor.
        popupWindow.setOnItemClickListener(this::onPopupItemClick);
        setOnClickListener(v -> showDropDown());
    }

    /**
     * Dismisses before updating and notifying, so the listener runs with the popup closed and
     * getSelectedItem already returning the picked row.
     */
    private void onPopupItemClick(AdapterView<?> parent, View view, int position, long id) {
        popupWindow.dismiss();
        setSelectedIndex(position);
        if (onSpinnerItemSelectedListener != null) {
            onSpinnerItemSelectedListener.onItemSelected(this, view, position, id);
        }
    }

    public final void showDropDown() {
        if (items.size() > 0) {
            popupWindow.show();
        }
    }

    /**
     * Stores the caller's list itself as items. An empty list leaves the text blank, and
     * showDropDown then does nothing.
     */
    public <T> void attachDataSource(List<T> list) {
        items = list;
        selectedIndex = 0;
        popupWindow.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, list));
        setText(list.size() > 0 ? list.get(0).toString() : "");
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) {
            selectedIndex = index;
            setText(items.get(index).toString());
        }
    }

    /**
     * Unlike getSelectedItem, does no range check, so a bad position throws from List.get.
     */
    public Object getItemAtPosition(int position) {
        return items.get(position);
    }

    @SuppressWarnings("unchecked")
    public <T> T getSelectedItem() {
        // Returns null when the list is empty: with size 0 and selectedIndex 0, 0 > 0 is false.
        // The cast to T is unchecked, so a wrong T fails at the caller's assignment.
        return items.size() > selectedIndex ? (T) items.get(selectedIndex) : null;
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        onSpinnerItemSelectedListener = listener;
    }
}
