package flow;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.gjoamobile.functions.work.view.WorkListView;

import d4.FilterAdapter;
import d4.c_2;

import java.util.List;

/**
 * 流程分类列表：每行一个 WorkListView（分类名 + 该类流程格子）
 */
public class BaseListAdapter extends FilterAdapter<VPDataModel, c_2> {

    public BaseListAdapter(int layoutId, List<VPDataModel> data) {
        super(layoutId, data);
    }

    @Override
    public void i(c_2 viewHolder, VPDataModel model) {
        WorkListView workListView = (WorkListView) viewHolder.a(R.id.wlv_list);
        workListView.setModel(model);
    }
}
