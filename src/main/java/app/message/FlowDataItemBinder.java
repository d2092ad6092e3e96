/*
 * Binds one approval-flow record (VPDataModel) into a BaseQuickAdapter row with a header title, up
 * to three label/value pairs, a creation time, a status badge and an urgency badge. convert runs
 * for each bound row. For the body it uses either the structured datas list or the free-text
 * context field. It reads status and urgency from flowBusiness when that object is present,
 * otherwise from the item itself. The urgency branch calls context.getDrawable, so the public
 * context field has to be assigned before any row is bound.
 */
package app.message;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.model.VPDataModel;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FlowDataItemBinder extends BaseQuickAdapter<VPDataModel, BaseViewHolder> {
    /**
     * The constructor does not set this; whoever creates the adapter assigns it, and convert needs
     * it non-null for the urgency badge drawables.
     */
    public Context context;

    public FlowDataItemBinder(int layoutResId, List<VPDataModel> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, VPDataModel item) {
        TextView tvTitle = helper.getView(R.id.tvGroupName);
        TextView tvItemTitle1 = helper.getView(R.id.tv_flow_title_item1);
        TextView tvItemContent1 = helper.getView(R.id.tv_flow_content_item1);
        TextView tvItemTitle2 = helper.getView(R.id.tv_flow_title_item2);
        TextView tvItemContent2 = helper.getView(R.id.tv_flow_content_item2);
        TextView tvItemTitle3 = helper.getView(R.id.tv_flow_title_item3);
        TextView tvItemContent3 = helper.getView(R.id.tv_flow_content_item3);
        // The title and content lists share indexes, so slot i pairs title i with content i; the
        // loop below relies on this order.
        List<TextView> titleList = new ArrayList<>();
        titleList.add(tvItemTitle1);
        titleList.add(tvItemTitle2);
        titleList.add(tvItemTitle3);
        List<TextView> contentList = new ArrayList<>();
        contentList.add(tvItemContent1);
        contentList.add(tvItemContent2);
        contentList.add(tvItemContent3);
        // When title is empty, the title is built from the creator and the flow id joined by "的",
        // e.g. "A的B".
        String title = com.blankj.utilcode.util.StringUtils.isEmpty(item.title) ? item.translation.createUserStr + "的" + item.translation.flowIdStr : item.title;
        tvTitle.setText(title);
        // When context is empty, the pairs are filled from datas. Otherwise only the first content
        // line shows context.
        if (com.blankj.utilcode.util.StringUtils.isEmpty(item.context)) {
            // All six views are made visible first; the loop then hides the slots that have no
            // matching datas entry.
            tvItemTitle1.setVisibility(View.VISIBLE);
            tvItemContent1.setVisibility(View.VISIBLE);
            tvItemTitle2.setVisibility(View.VISIBLE);
            tvItemContent2.setVisibility(View.VISIBLE);
            tvItemTitle3.setVisibility(View.VISIBLE);
            tvItemContent3.setVisibility(View.VISIBLE);
            for (int i = 0; i < titleList.size(); i++) {
                TextView tvItemTitle = titleList.get(i);
                TextView tvItemContent = contentList.get(i);
                // Slots at or beyond datas.size() are hidden. With two entries, slots 0 and 1 show
                // "label：" and the value while slot 2 is GONE; a null datas hides all three.
                if (item.datas != null && item.datas.size() > i) {
                    tvItemTitle.setVisibility(View.VISIBLE);
                    tvItemContent.setVisibility(View.VISIBLE);
                    tvItemTitle.setText(item.datas.get(i).label + "：");
                    tvItemContent.setText(item.datas.get(i).value);
                } else {
                    tvItemTitle.setVisibility(View.GONE);
                    tvItemContent.setVisibility(View.GONE);
                }
            }
        } else {
            // In free-text mode only the first pair stays visible and its content view receives
            // item.context; the first title view's text is not changed here.
            tvItemTitle1.setVisibility(View.VISIBLE);
            tvItemContent1.setVisibility(View.VISIBLE);
            tvItemTitle2.setVisibility(View.GONE);
            tvItemContent2.setVisibility(View.GONE);
            tvItemTitle3.setVisibility(View.GONE);
            tvItemContent3.setVisibility(View.GONE);
            helper.setText(R.id.tv_flow_content_item1, item.context);
        }
        helper.setText(R.id.tvGroupTime, item.translation.createTimeStr);

        TextView tvFlowStatus = helper.getView(R.id.tv_flow_status);
        // Status text and status code come from the same source: flowBusiness when it is non-null,
        // otherwise the item's own fields.
        tvFlowStatus.setText(item.flowBusiness != null ? item.flowBusiness.translation.businessStatusStr : item.translation.businessStatusStr);
        String businessStatus = item.flowBusiness == null ? item.businessStatus : item.flowBusiness.businessStatus;
        // Codes "4" and "6" share one style; any code not listed leaves the badge color and
        // background as they were.
        switch (businessStatus) {
            case "5":
                tvFlowStatus.setTextColor(Color.parseColor("#a2a2a2"));
                tvFlowStatus.setBackgroundResource(R.drawable.solid_draft);
                break;
            case "3":
                tvFlowStatus.setTextColor(Color.parseColor("#0089FF"));
                tvFlowStatus.setBackgroundResource(R.drawable.solid_processing);
                break;
            case "2":
                tvFlowStatus.setTextColor(Color.parseColor("#FFFBE5"));
                tvFlowStatus.setBackgroundResource(R.drawable.solid_approval);
                break;
            case "4":
            case "6":
                tvFlowStatus.setTextColor(Color.parseColor("#1A388E"));
                tvFlowStatus.setBackgroundResource(R.drawable.solid_done);
                break;
        }

        String urgentStr = item.flowBusiness == null ? item.urgent : item.flowBusiness.urgent;
        int urgent;
        // An empty or null urgency string defaults to 3, the same result as an explicit "3"; a
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        if (com.blankj.utilcode.util.StringUtils.isEmpty(urgentStr)) {
            urgent = 3;
        } else {
            urgent = Integer.parseInt(urgentStr);
        }

        TextView tvFlowDegree = helper.getView(R.id.tv_flow_degree);
        // Each urgency level sets the badge text, text color and background and also recolors the
        // header title; values other than 1, 2 and 3 change none of these.
        switch (urgent) {
            case 3:
                tvFlowDegree.setText("普通");
                tvFlowDegree.setTextColor(Color.parseColor("#B1CDF3"));
                tvFlowDegree.setBackground(context.getDrawable(R.drawable.solid_subsidiary));
                tvTitle.setTextColor(Color.parseColor("#0089FF"));
                break;
            case 2:
                tvFlowDegree.setText("加急");
                tvFlowDegree.setTextColor(Color.parseColor("#F8CAA3"));
                tvFlowDegree.setBackground(context.getDrawable(R.drawable.solid_urgent));
                tvTitle.setTextColor(Color.parseColor("#E56B00"));
                break;
            case 1:
                tvFlowDegree.setText("特急");
                tvFlowDegree.setTextColor(Color.parseColor("#EB9494"));
                tvFlowDegree.setBackground(context.getDrawable(R.drawable.shape_subsidiary));
                tvTitle.setTextColor(Color.parseColor("#E50000"));
                break;
        }
    }
}
