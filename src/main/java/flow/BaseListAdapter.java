/*
 * RecyclerView adapter for flow categories. BaseQuickAdapter inflates layoutId for each row, and
 * convert hands each VPDataModel to the row's WorkListView to render.
 */
package flow;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;
import cn.valsavel.gjoamobile.functions.work.view.WorkListView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 流程分类列表：每行一个 WorkListView（分类名 + 该类流程格子）
 */
public class BaseListAdapter extends BaseQuickAdapter<VPDataModel, BaseViewHolder> {

    public BaseListAdapter(int layoutId, List<VPDataModel> data) {
        super(layoutId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, VPDataModel model) {
        // layoutId must contain a WorkListView with id wlv_list, because the view found here is
        // used directly.
        WorkListView workListView = viewHolder.getView(R.id.wlv_list);
        workListView.setModel(model);
    }
}
