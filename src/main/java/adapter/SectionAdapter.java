/*
 * Binds MyHomeSectionModel rows through the section quick-adapter base class: header rows go to
 * convertHead and show only the header text, while other rows go to convert and take their content
 * from the BaseUserInfo held in item.t.
 */
package adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;

import java.util.List;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.my.model.BaseUserInfo;
import cn.valsavel.gjoamobile.functions.my.model.MyHomeSectionModel;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 分组信息列表：标题行显示 header，信息行显示图标、标题与副标题（副标题颜色可选）
 * 各行布局共用 id：section_head_tv；info_icon、info_title、info_subtitle
 */
public class SectionAdapter extends BaseSectionQuickAdapter<MyHomeSectionModel, BaseViewHolder> {

    /**
     * The two layout ids must both contain the ids that convertHead and convert look up.
     */
    public SectionAdapter(int layoutResId, int sectionHeadResId, List<MyHomeSectionModel> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    public void convertHead(BaseViewHolder helper, MyHomeSectionModel item) {
        helper.setText(R.id.section_head_tv, item.header);
    }

    @Override
    public void convert(BaseViewHolder helper, MyHomeSectionModel item) {
        BaseUserInfo info = item.t;
        helper.setText(R.id.info_title, info.title);
        helper.setText(R.id.info_subtitle, info.subtitle);
        // Only a non-empty string is parsed, and it must be a form Color.parseColor accepts, such
        // as "#FF6600"; anything else throws.
        if (!TextUtils.isEmpty(info.subtitleColor)) {
            ((TextView) helper.getView(R.id.info_subtitle)).setTextColor(Color.parseColor(info.subtitleColor));
        }
        ImageView icon = helper.getView(R.id.info_icon);
        // An imageId of 0 means no icon, so nothing is loaded.
        if (info.imageId != 0) {
            icon.setImageResource(info.imageId);
        }
        // Visibility is set on every bind, so a recycled row that had an icon hides it when the
        // new item has none.
        helper.setGone(R.id.info_icon, info.imageId != 0);
    }
}
