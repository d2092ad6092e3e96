/*
 * Shows a combined list in a RecyclerView: contact rows from users first, then group rows from
 * messages, in one flat index space. getItemViewType splits a position between the two lists,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it and attaches a
 * click handler. A contact tap opens the Flutter chat page through FlutterBoost with the current
 * user's token and server URLs. A group tap starts SearchResultActivity with the group serialized
 * to JSON. The setters swap the public lists without refreshing the adapter.
 */
package app.message;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ServerConfig;
import app.util.AppHelper;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.gjoamobile.functions.message.SearchResultActivity;
import cn.valsavel.gjoamobile.functions.message.model.CompanyUserInfoEntity;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.utils.util.model.UserBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

public class MsgHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflation, Glide loads, the toast and starting the activity.
     */
    public Context context;

    /**
     * Both lists must be non-null, since getItemCount and getItemViewType read their sizes
     * directly.
     */
    public List<CompanyUserInfoEntity> users = new ArrayList<>();
    public List<VPMsgHomeListModel> messages = new ArrayList<>();

    public MsgHomeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Holder for a contact row; the text initial is the only avatar this row type has.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView nameView;
        public TextView initialView;

        public UserViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.ll_root);
            nameView = v.findViewById(R.id.tvGroupName);
            initialView = v.findViewById(R.id.tvGroupAvatar);
        }
    }

    /**
     * Holder for a group row, which shows either an image avatar or a text initial.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView initialView;
        public RoundedImageView avatarView;
        public TextView timeView;
        public TextView contentView;
        public LinearLayout container;

        public GroupViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tvGroupName);
            initialView = v.findViewById(R.id.tvGroupAvatar);
            avatarView = v.findViewById(R.id.rivGroupAvatar);
            timeView = v.findViewById(R.id.tvGroupTime);
            contentView = v.findViewById(R.id.tvMessageContent);
            container = v.findViewById(R.id.llHomeItem);
        }
    }

    /**
     * Opens the chat page for the given user through FlutterBoost. groupType "0" is the same
     * value under which MsgHomeItemBinder falls back to localUserHeader.
     */
    private void openChat(CompanyUserInfoEntity user, View v) {
        UserBean current = AppHelper.getCurrentUser();
        // Compares the signed-in user's id with the tapped contact's; if they are the same, a
        // toast is shown instead of opening a chat.
        if (!current.userId.equals(user.userInfo.user.userId)) {
            // Everything the Flutter page receives travels in this map: the token and its type,
            // both user ids, the contact's name, the company group and the gateway, image and H5
            // base URLs.
            Map<String, Object> params = new HashMap<>();
            params.put("token", current.access_token);
            params.put("tokenType", current.token_type);
            params.put("uid", user.userInfo.user.userId);
            params.put("username", user.userInfo.user.fullName);
            params.put("globalUrl", ServerConfig.getInstance().gatewayUrl);
            params.put("globalImageUrl", ServerConfig.getInstance().serverUrl);
            params.put("globalH5Url", ServerConfig.getInstance().oaAppUrl);
            params.put("currentUid", current.userId);
            params.put("currentCompanyId", current.group);
            params.put("groupType", "0");
            FlutterBoostRouteOptions actionRequest = new FlutterBoostRouteOptions.Builder().pageName("kChatPage").arguments(params).build();
            FlutterBoost.instance().open(actionRequest);
        } else {
            Toast.makeText(context, "暂不支持给自己发送消息", Toast.LENGTH_SHORT).show();
        }
    }

    private void openSearchResult(VPMsgHomeListModel item, View v) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        // The whole row model is passed as a fastjson string under the "data" extra, so the
        // receiving activity has to parse the same shape.
        intent.putExtra("data", JSON.toJSONString(item));
        context.startActivity(intent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the contact layout and 1 the group layout, matching the values
        // getItemViewType returns.
        switch (viewType) {
            case 0:
                return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.sub_items_home_user, parent, false));
            case 1:
                return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.sub_items_home_group, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                CompanyUserInfoEntity user = users.get(position);

                String fullName = user.userInfo.user.fullName;
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                userViewHolder.nameView.setText(fullName);
                // The contact initial is the last two characters of the full name, e.g. "ABCD"
                // gives "CD"; a name of two characters or fewer is shown whole.
                String initial = fullName != null && fullName.length() > 2 ? fullName.substring(fullName.length() - 2) : fullName;
                userViewHolder.initialView.setText(initial);

                userViewHolder.container.setClickable(true);
                userViewHolder.container.setOnClickListener(v -> openChat(user, v));
                break;
            case 1:
                // Group rows follow the user rows
                VPMsgHomeListModel item = messages.get(position - users.size());
                // A non-empty group nickname takes precedence over the group name.
                String groupName = com.blankj.utilcode.util.StringUtils.isEmpty(item.groupNickName) ? item.groupName : item.groupNickName;
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                groupViewHolder.nameView.setText(groupName);
                String groupInitial = groupName != null && groupName.length() > 2 ? groupName.substring(groupName.length() - 2) : groupName;
                groupViewHolder.initialView.setText(groupInitial);
                // Avatar source order: headImg if non-empty, otherwise localUserHeader when
                // groupType is "0" and it is non-empty, otherwise an empty string that leads to
                // the text initial.
                String avatarUrl = (item.headImg != null && item.headImg.length() > 0) ? item.headImg : ("0".equals(item.groupType) ? (item.localUserHeader != null && item.localUserHeader.length() > 0) ? item.localUserHeader : "" : "");
                if (avatarUrl != null && avatarUrl.length() > 0) {
                    groupViewHolder.avatarView.setVisibility(View.VISIBLE);
                    groupViewHolder.initialView.setVisibility(View.GONE);
                    // The value is appended to the gateway's file-manager path; if Glide fails to
                    // load it, the app logo mipmap is shown instead.
                    String avatarUrlOrigin = ServerConfig.getInstance().gatewayUrl + "file-manager/file/simple/" + avatarUrl;
                    RequestOptions options = new RequestOptions().fitCenter();
                    Glide.with(context).load(avatarUrlOrigin).apply(options).error(R.mipmap.app_logo).into(groupViewHolder.avatarView);
                } else {
                    groupViewHolder.avatarView.setVisibility(View.GONE);
                    groupViewHolder.initialView.setVisibility(View.VISIBLE);
                }
                // Group rows in this adapter never show a time.
                groupViewHolder.timeView.setVisibility(View.GONE);
                // With a searchResult list, the row shows its size followed by a fixed suffix,
                // e.g. 3 entries give "3" plus that suffix; without one it shows fixed fallback
                // text.
                String content = item.searchResult != null ? (item.searchResult.size() + "条相关聊天记录") : "查看详情";
                groupViewHolder.contentView.setText(content);
                groupViewHolder.container.setClickable(true);
                groupViewHolder.container.setOnClickListener(v -> openSearchResult(item, v));
                break;
        }
    }

    /**
     * Replaces the list reference without notifying the adapter, so the caller has to call a
     * notify method afterwards.
     */
    public void setUsers(List<CompanyUserInfoEntity> users) {
        this.users = users;
    }

    public void setMessages(List<VPMsgHomeListModel> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return users.size() + messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below users.size() are contacts. With 2 users and 3 groups, positions 0 and 1
        // are type 0 and positions 2 to 4 are type 1, which onBindViewHolder maps to messages 0 to
        // 2.
        return users.size() > position ? 0 : 1;
    }
}
