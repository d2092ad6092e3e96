package app.functions.list;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.adapter.FormListView;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import d4.FilterAdapter;
import d4.c_2;

import java.util.List;

/**
 * Each row hands its whole FunctionModel to the FormListView in flv_list, which does all of the
 * rendering.
 */
public class FormListAdapter extends FilterAdapter<FunctionModel, c_2> {
    public FormListAdapter(int layoutId, List<FunctionModel> data) {
        super(layoutId, data);
    }

    @Override
    public void i(c_2 viewHolder, FunctionModel model) {
        FormListView formListView = (FormListView) viewHolder.a(R.id.flv_list);
        formListView.setModel(model);
    }
}
