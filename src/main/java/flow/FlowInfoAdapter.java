/*
 * Binds flow tiles. convert sets the name, then picks the icon from a local resource, a remote URL
 * loaded with Glide, or a default. It also shows the unread badge and marks selection on
 * selectable tiles. The context field must be set before rows bind, because remote icons load
 * through Glide.with(context).
 */
package flow;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.util.AppHelper;

import java.util.List;

/**
 * 流程格子：名称（title，为空时 flowName）、图标（本地 iconId 优先，其次 icon 地址）、未读角标；
 * 可选择时显示关注标记 iv_select
 */
public class FlowInfoAdapter extends BaseQuickAdapter<VPDataModel, BaseViewHolder> {
    /**
     * Glide 使用，由调用方设置
     */
    public Context context;

    public FlowInfoAdapter(int layoutId, List<VPDataModel> data) {
        super(layoutId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, VPDataModel model) {
        // Falls back to flowName when title is null or empty.
        viewHolder.setText(R.id.tv_name, model.title == null || model.title.isEmpty() ? model.flowName : model.title);

        ImageView image = viewHolder.getView(R.id.iv_image);
        // Icon order: a positive iconId first, then a non-empty icon URL, then the default. An
        // iconId of 0 counts as none.
        if (model.iconId > 0) {
            image.setImageResource(model.iconId);
        } else if (model.icon != null && !model.icon.isEmpty()) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.mipmap.placeicon);
            requestOptions.fitCenter();
            // The icon path is passed through AppHelper.resolveFileUrl before loading, and
            // placeicon shows until the image arrives.
            Glide.with(context)
                    .load(AppHelper.resolveFileUrl(model.icon))
                    .apply(requestOptions)
                    .into(image);
        } else {
            image.setImageResource(R.mipmap.ic_function_default);
        }

        TextView unread = viewHolder.getView(R.id.tv_unread);
        // A zero or negative badge hides the count. For example, badge 3 shows "3".
        if (model.badge > 0) {
            unread.setVisibility(View.VISIBLE);
            unread.setText(model.badge + "");
        } else {
            unread.setVisibility(View.GONE);
        }

        // 关注标记只在可选择的流程格子里（办事进度设置）
        if (model.canShowSelect) {
            View select = viewHolder.getView(R.id.iv_select);
            select.setVisibility(View.VISIBLE);
            // isSelect drives the view's selected state, which its drawable can use to show the
            // mark.
            select.setSelected(model.isSelect);
        }
    }
}
