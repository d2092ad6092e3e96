/*
 * Binds each VPDataModel to a row with a name, an icon and an unread badge. Every branch sets the
 * icon and the badge visibility explicitly, so a recycled row never keeps another row's image or
 * count.
 */
package app.functions.list;

import android.view.View;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;

import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.util.AppHelper;

import java.util.List;

public class VpDataAdapter extends BaseQuickAdapter<VPDataModel, BaseViewHolder> {
    public VpDataAdapter(int layoutId, List<VPDataModel> data) {
         super(layoutId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, VPDataModel model) {
        // When StringUtils.isEmpty(model.title) holds, flowName is shown in place of title.
        viewHolder.setText(R.id.tv_name, StringUtils.isEmpty(model.title) ? model.flowName : model.title);

        RoundedImageView customImage = viewHolder.getView(R.id.iv_image);

        // Precedence: a positive local iconId wins, then a non-empty remote icon loaded through
        // AppHelper.resolveFileUrl with a placeholder, then the fixed fallback resource.
        if (model.iconId > 0) {
            customImage.setImageResource(model.iconId);
        } else if (!StringUtils.isEmpty(model.icon)) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.mipmap.placeicon);//图片加载出来前，显示的图片
            requestOptions.fitCenter();
            Glide.with(mContext)
                    .load(AppHelper.resolveFileUrl(model.icon))
                    .apply(requestOptions)
                    .into(customImage);
        } else {
            customImage.setImageResource(2131689561);
        }

        TextView tvUnread = viewHolder.getView(R.id.tv_unread);
        // Only a positive badge is shown, as its decimal text, so a badge of 3 shows "3". Zero or
        // negative hides the label.
        if (model.badge > 0) {
            tvUnread.setVisibility(View.VISIBLE);
            tvUnread.setText(model.badge + "");
        } else {
            tvUnread.setVisibility(View.GONE);
        }
    }
}
