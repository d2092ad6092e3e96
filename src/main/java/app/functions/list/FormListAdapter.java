/*
 * Binds each FunctionModel in the list to the FormListView under flv_list in the row layout. The
 * whole model goes to that view, which does its own drawing.
 */
package app.functions.list;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.adapter.FormListView;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FormListAdapter extends BaseQuickAdapter<FunctionModel, BaseViewHolder> {
    public FormListAdapter(int layoutId, List<FunctionModel> data) {
        super(layoutId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, FunctionModel model) {
        FormListView formListView = viewHolder.getView(R.id.flv_list);
        formListView.setModel(model);
    }
}
