package app.functions.list;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.adapter.FunctionListView;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import d4.FilterAdapter;
import d4.c_2;

import java.util.List;

public class FunctionListAdapter extends FilterAdapter<FunctionModel, c_2> {
    /**
     * Passed to every row's FunctionListView; when null, setListener is not called and the row
     * keeps any listener it already had.
     */
    public FunctionListener listener;

    public FunctionListAdapter(int layoutId, List<FunctionModel> data, FunctionListener listener) {
        super(layoutId, data);
        this.listener = listener;
    }

    @Override
    public void i(c_2 viewHolder, FunctionModel model) {
        FunctionListView functionListView = (FunctionListView) viewHolder.a(R.id.flv_list);
        if (listener != null)
            functionListView.setListener(listener);
        functionListView.setModel(model);
    }
}
