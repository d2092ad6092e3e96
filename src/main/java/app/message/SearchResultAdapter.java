/*
 * Feeds a RecyclerView one flat list made of two lists. Positions below homeModels.size() are
 * conversation rows (view type 0, HeaderViewHolder); later positions are message rows (type 1,
 * HistoryViewHolder), read from histories after subtracting that size. getItemCount,
 * getItemViewType and onBindViewHolder all depend on this split, so after either list changes the
 * adapter must be refreshed. Both row kinds use showAvatar to choose between a loaded image and a
 * text initial, and message rows use formatTime to turn a millisecond count or an ISO string into
 * display text.
 */
package app.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelper;
import app.util.DateUtils;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.db.model.ChatHistory;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个会话的搜索结果：先是会话行，再是每条匹配消息一行（发送人头像、名字、内容、时间）
 */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<VPMsgHomeListModel> homeModels = new ArrayList<>();
    /**
     * Message rows come after all conversation rows: with 1 home model and 3 histories, positions
     * 1 to 3 map to histories 0 to 2.
     */
    public List<ChatHistory> histories = new ArrayList<>();

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView initialView;
        public RoundedImageView avatarView;
        public TextView contentView;

        public HeaderViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tvGroupName);
            initialView = v.findViewById(R.id.tvGroupAvatar);
            avatarView = v.findViewById(R.id.rivGroupAvatar);
            contentView = v.findViewById(R.id.tvMessageContent);
            // Hidden once when the holder is created, so conversation rows here never show a time.
            v.findViewById(R.id.tvGroupTime).setVisibility(View.GONE);
        }
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView initialView;
        public RoundedImageView avatarView;
        public TextView nameView;
        public TextView contentView;
        public TextView timeView;

        public HistoryViewHolder(View v) {
            super(v);
            initialView = v.findViewById(R.id.tvSearchAvatar);
            avatarView = v.findViewById(R.id.searchHeader);
            nameView = v.findViewById(R.id.searchUserName);
            contentView = v.findViewById(R.id.tvSearchContent);
            timeView = v.findViewById(R.id.tvSearchTime);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 comes from getItemViewType for conversation rows; any other value gets a message row.
        if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.sub_items_home_group, parent, false));
        }
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // The position is used directly as an index; this is valid only because type-0
            // positions are always below homeModels.size().
            VPMsgHomeListModel item = homeModels.get(position);
            HeaderViewHolder groupViewHolder = (HeaderViewHolder) holder;
            // A non-empty groupNickName takes precedence; otherwise groupName is shown, and it may
            // be null.
            String groupName = com.blankj.utilcode.util.StringUtils.isEmpty(item.groupNickName) ? item.groupName : item.groupNickName;
            groupViewHolder.nameView.setText(groupName);
            // The initial is the last two characters, so "Project Team" gives "am"; null and names
            // of two characters or fewer are shown whole.
            groupViewHolder.initialView.setText(groupName != null && groupName.length() > 2 ? groupName.substring(groupName.length() - 2) : groupName);
            // headImg is used when non-empty. Otherwise, for groupType "0", localUserHeader is
            // used when it is not null. Failing both, "" makes showAvatar fall back to the
            // initial.
            String avatarUrl = (item.headImg != null && item.headImg.length() > 0) ? item.headImg : ("0".equals(item.groupType) && item.localUserHeader != null ? item.localUserHeader : "");
            showAvatar(avatarUrl, groupViewHolder.avatarView, groupViewHolder.initialView);
            // With 5 matches the row reads "5条相关聊天记录"; a null searchResult leaves the text empty.
            groupViewHolder.contentView.setText(item.searchResult != null ? (item.searchResult.size() + "条相关聊天记录") : "");
            return;
        }
        // With 2 home models, position 2 reads histories.get(0).
        ChatHistory history = histories.get(position - homeModels.size());
        HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
        String name = history.searchUserName;
        historyViewHolder.nameView.setText(name);
        historyViewHolder.initialView.setText(name != null && name.length() > 2 ? name.substring(name.length() - 2) : name);
        showAvatar(history.searchHeader, historyViewHolder.avatarView, historyViewHolder.initialView);
        historyViewHolder.contentView.setText(history.context);
        historyViewHolder.timeView.setText(formatTime(history));
    }

    /**
     * 有头像时显示图片，否则显示名字的后两个字
     */
    public final void showAvatar(String header, RoundedImageView avatarView, TextView initialView) {
        // Both visibilities are set on every call because holders are reused across rows that may
        // or may not have an avatar.
        if (header != null && header.length() > 0) {
            avatarView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
            // The header is passed through AppHelper.resolveFileUrl before loading, and a failed
            // load shows the app logo instead.
            Glide.with(context).load(AppHelper.resolveFileUrl(header)).apply(new RequestOptions().fitCenter()).error(R.mipmap.app_logo).into(avatarView);
        } else {
            avatarView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 消息时间：实时消息为毫秒数，历史记录为 ISO 时间
     */
    public final String formatTime(ChatHistory history) {
        // A server-formatted createTimeStr, when present, is returned as is and no parsing
        // happens.
        if (history.translation != null && history.translation.createTimeStr != null) {
            return history.translation.createTimeStr;
        }
        if (history.createTime == null) {
            return "";
        }
        // An all-digit string is read as epoch milliseconds; anything else goes to parseIsoTime,
        // which returns 0 when no pattern fits.
        long time = history.createTime.matches("\\d+") ? Long.parseLong(history.createTime) : DateUtils.parseIsoTime(history.createTime);
        // A result of 0 or less means the value could not be used, so the raw createTime string is
        // shown instead.
        return time > 0 ? DateUtils.formatSmartTime(time) : history.createTime;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here once
     * the adapter is refreshed.
     */
    public void setHomeModels(List<VPMsgHomeListModel> homeModels) {
        this.homeModels = homeModels;
    }

    public void setHistories(List<ChatHistory> histories) {
        this.histories = histories;
    }

    @Override
    public int getItemCount() {
        return homeModels.size() + histories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 2 home models, positions 0 and 1 are type 0 and position 2 onward is
        // type 1.
        return homeModels.size() > position ? 0 : 1;
    }
}
