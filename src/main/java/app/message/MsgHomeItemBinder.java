/*
 * Binds one conversation (VPMsgHomeListModel) into a BaseQuickAdapter row. The row has a name, an
 * image or text avatar, the last-message time, a one-line preview of the last message, a muted
 * marker, an unread badge, and a background chosen by the top flag. The name and avatar rules
 * match those for the group rows of MsgHomeAdapter. convert needs the public context field set
 * before binding, for Glide and for color lookups.
 */
package app.message;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import app.config.ServerConfig;
import app.util.AppHelper;
import app.util.DateUtils;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgContent;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class MsgHomeItemBinder extends BaseQuickAdapter<VPMsgHomeListModel, BaseViewHolder> {
    public Context context;

    public MsgHomeItemBinder(int layoutResId, List<VPMsgHomeListModel> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, VPMsgHomeListModel item) {
        String groupName = com.blankj.utilcode.util.StringUtils.isEmpty(item.groupNickName) ? item.groupName : item.groupNickName;
        helper.setText(R.id.tvGroupName, groupName);
        // The last two characters serve as a text avatar
        String initial = groupName != null && groupName.length() > 2 ? groupName.substring(groupName.length() - 2) : groupName;
        helper.setText(R.id.tvGroupAvatar, initial);
        RoundedImageView rivGroupAvatar = helper.getView(R.id.rivGroupAvatar);
        String avatarUrl = (item.headImg != null && item.headImg.length() > 0) ? item.headImg : ("0".equals(item.groupType) ? (item.localUserHeader != null && item.localUserHeader.length() > 0) ? item.localUserHeader : "" : "");
        if (avatarUrl != null && avatarUrl.length() > 0) {
            // With BaseViewHolder.setGone, true makes a view visible and false sets it GONE, so a
            // URL shows the image and hides the text initial.
            helper.setGone(R.id.rivGroupAvatar, true);
            helper.setGone(R.id.tvGroupAvatar, false);
            String avatarUrlOrigin = ServerConfig.getInstance().gatewayUrl + "file-manager/file/simple/" + avatarUrl;
            RequestOptions options = new RequestOptions().fitCenter();
            Glide.with(context).load(avatarUrlOrigin).apply(options).error(R.mipmap.app_logo).into(rivGroupAvatar);
        } else {
            helper.setGone(R.id.rivGroupAvatar, false);
            helper.setGone(R.id.tvGroupAvatar, true);
        }
        // Time source order: lastMsgTime when positive, then the lastMsg translation's
        // lastMsgTimeStr when positive, both formatted by DateUtils.formatSmartTime; otherwise
        // item.lastMsgTimeStr is shown as given.
        long time = item.lastMsgTime;
        if (time > 0) {
            helper.setText(R.id.tvGroupTime, DateUtils.formatSmartTime(time));
        } else {
            VPMsgContent lastMsg = item.lastMsg;
            if (lastMsg != null && lastMsg.translation != null && lastMsg.translation.lastMsgTimeStr > 0) {
                helper.setText(R.id.tvGroupTime, DateUtils.formatSmartTime(lastMsg.translation.lastMsgTimeStr));
            } else {
                helper.setText(R.id.tvGroupTime, item.lastMsgTimeStr);
            }
        }
        // Without a lastMsg, type is empty and the preview falls through to the fallback text at
        // the end of the chain.
        String type = item.lastMsg != null ? item.lastMsg.type : "";
        boolean meSend = item.lastMsg != null && item.lastMsg.meSend;
        String sourceUserName = item.lastMsg != null && item.lastMsg.translation != null ? item.lastMsg.translation.sourceUserStr : "";
        String prefix = "";
        // The prefix is a fixed label for the current user's own messages, otherwise the sender's
        // name plus a full-width colon, and empty when neither applies.
        if (meSend) {
            prefix = "你：";
        } else if (sourceUserName.length() > 0) {
            prefix = sourceUserName + "：";
        }

        if (type.equals("file")) {
            String content = prefix + "[文件]";
            helper.setText(R.id.tvMessageContent, content);
        } else if (type.equals("audio")) {
            String content = prefix + "[语音]";
            helper.setText(R.id.tvMessageContent, content);
        } else if (type.equals("withdraw")) {
            // The withdraw notice drops the colon from the prefix, e.g. sender "A" gives "A"
            // followed directly by the notice text.
            String content = prefix.replace("：", "") + "撤回了一条信息";
            helper.setText(R.id.tvMessageContent, content);
        } else if (type.equals("flow")) {
            String title = item.lastMsg.title;
            // Flow messages ignore the sender prefix and use a fixed system label plus the title,
            // or a fallback when the title is empty or null.
            String content = "系统：" + (title != null && title.length() != 0 ? title : "查看详情");
            helper.setText(R.id.tvMessageContent, content);
        } else if (type.equals("tip")) {
            CharSequence content = item.localContext;
            helper.setText(R.id.tvMessageContent, content);
        } else if (type.equals("text") || type.equals("remind")) {
            // localContext is a CharSequence; building the text with SpannableStringBuilder keeps
            // any spans it carries, placed after the prefix.
            CharSequence content = new SpannableStringBuilder(prefix).append(item.localContext);
            helper.setText(R.id.tvMessageContent, content);
        } else if (type.equals("forward-merge")) {
            String content = prefix + "[聊天记录]";
            helper.setText(R.id.tvMessageContent, content);
        } else {
            helper.setText(R.id.tvMessageContent, "查看详情");
        }

        helper.setVisible(R.id.tvNotificationMuted, item.mute);
        TextView tvCircleStatus = helper.getView(R.id.tvCircleStatus);
        // The badge is hidden first so that a recycled row with no unread count does not keep an
        // old number.
        tvCircleStatus.setVisibility(View.GONE);
        if (item.msgNum != null) {
            // msgNum must be a numeric string, or parseInt throws. For example, "150" shows "99+"
            // with a 30-pixel minimum width, 10 to 99 get 20 pixels, 1 to 9 get 15, and 0 or less
            // keeps the badge hidden.
            int msgNum = Integer.parseInt(item.msgNum);
            if (msgNum > 0) {
                String count = msgNum > 99 ? "99+" : AppHelper.toSafeString(item.msgNum);
                tvCircleStatus.setVisibility(View.VISIBLE);
                helper.setText(R.id.tvCircleStatus, count);
                if (msgNum > 99) {
                    tvCircleStatus.setMinWidth(30);
                } else if (msgNum > 9) {
                    tvCircleStatus.setMinWidth(20);
                } else {
                    tvCircleStatus.setMinWidth(15);
                }
            }
        }
        // Rows with top set get the color_f7f8fa background; all others get white.
        int color = context.getResources().getColor(R.color.color_f7f8fa);
        if (!item.top) {
            color = context.getResources().getColor(R.color.white);
        }
        helper.setBackgroundColor(R.id.llHomeItem, color);
    }
}
