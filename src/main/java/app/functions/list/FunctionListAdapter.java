/*
 * Binds each FunctionModel to the FunctionListView under flv_list. The adapter's FunctionListener
 * is handed to that view before the model, so the view can report top and frequent changes back to
 * the adapter's owner.
 */
package app.functions.list;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.adapter.FunctionListView;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FunctionListAdapter extends BaseQuickAdapter<FunctionModel, BaseViewHolder> {
    public FunctionListener listener;

    public FunctionListAdapter(int layoutId, List<FunctionModel> data, FunctionListener listener) {
        super(layoutId, data);
        this.listener = listener;
    }

    @Override
    public void convert(BaseViewHolder viewHolder, FunctionModel model) {
        FunctionListView functionListView = viewHolder.getView(R.id.flv_list);
        // With a null listener, setListener is not called at all.
        if (listener != null)
            functionListView.setListener(listener);
        functionListView.setModel(model);
    }
}
