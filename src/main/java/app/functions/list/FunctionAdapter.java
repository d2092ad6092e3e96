/*
 * Binds each FunctionModel to a row with a name, an icon and a status label. The icon loads from
 * the model's extend.icon URL through Glide, with a placeholder shown until it arrives, and falls
 * back to a fixed resource when there is no icon. The unread count is always hidden. The label
 * shows whether the function is pinned or added, or is hidden. Every branch sets the image and the
 * label visibility explicitly, so a recycled row shows nothing left from the row bound to it
 * before.
 */
package app.functions.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionExtendModel;
import cn.valsavel.gjoamobile.functions.attendance.view.model.FunctionModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.util.AppHelper;

import java.util.List;

public class FunctionAdapter extends BaseQuickAdapter<FunctionModel, BaseViewHolder> {
    /**
     * The constructor leaves this unset, so the caller must assign it before any row with an icon
     * is bound, because Glide.with uses it.
     */
    public Context context;

    public FunctionAdapter(int layoutId, List<FunctionModel> data) {
        super(layoutId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, FunctionModel model) {
        viewHolder.setText(R.id.tv_name, model.functionName);
        RoundedImageView customImage = viewHolder.getView(R.id.iv_image);
        FunctionExtendModel extend = model.extend;
        // Both extend and its icon may be null; in either case the row shows the fallback resource
        // and no request is made.
        if (extend != null && extend.icon != null) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.mipmap.placeicon);//图片加载出来前，显示的图片
            requestOptions.fitCenter();
            // DiskCacheStrategy.ALL keeps the loaded data on disk, so a rebound row does not have
            // to fetch the icon again.
            Glide.with(context).load(AppHelper.resolveFileUrl(model.extend.icon))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .apply(requestOptions)
                    .into(customImage);
        } else
            customImage.setImageResource(2131689561);

        TextView unread = viewHolder.getView(R.id.tv_unread);
        unread.setVisibility(View.GONE);

        TextView tvTop = viewHolder.getView(R.id.tv_top);
        // isTop and isFrequent are nullable Booleans, so each null check comes before the
        // comparison. Pinned wins: a model with both true shows "已置顶".
        if (model.isTop != null && model.isTop == true) {
            tvTop.setVisibility(View.VISIBLE);
            tvTop.setText("已置顶");
        } else if (model.isFrequent != null && model.isFrequent == true) {
            tvTop.setVisibility(View.VISIBLE);
            tvTop.setText("已添加");
        } else
            tvTop.setVisibility(View.GONE);
    }
}
