/*
 * An error or empty-state page with a message, an icon, an extra-info line and a reload button
 * whose click handler the caller supplies. The view type picks the message. Hiding the page marks
 * it for refresh, so the next time it is made visible setViewType runs again and resets the extra
 * info.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;

public class NetErrorPage extends RelativeLayout {

    public TextView reloadView;
    public TextView messageView;
    public ImageView iconView;
    public TextView otherInfoView;

    /**
     * Starts at 3. A value of 2 selects the home message, 4 the no-search-data message, and 0, 1,
     * 3 or any other value the general network message.
     */
    public int viewType;
    /**
     * True when the message must be reapplied on the next show. initViews sets it so that the
     * first setVisibility(VISIBLE) applies the stored type.
     */
    public boolean pendingUpdate;


    public NetErrorPage(Context context) {
        this(context, null);
    }

    public NetErrorPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetErrorPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_neterrorpage, this);
        reloadView = v.findViewById(R.id.widget_err_reload);
        messageView = v.findViewById(R.id.widget_err_msg);
        iconView = v.findViewById(R.id.widget_err_icon);
        otherInfoView = v.findViewById(R.id.widget_err_other);
        viewType = 3;
        pendingUpdate = true;
    }

    public void setReloadListener(OnClickListener listener) {
        reloadView.setOnClickListener(listener);
    }

    public void setOtherInfo(String info) {
        if (otherInfoView != null) {
            // Both null and the string "0" blank the line.
            if (info == null || "0".equals(info)) {
                otherInfoView.setText("");
            }
            else {
                otherInfoView.setText(info);
            }
        }
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        this.pendingUpdate = false;
        switch (viewType) {
            case 2:
                // Every branch shows the reload button, so the types differ only in their message
                // text.
                reloadView.setVisibility(VISIBLE);
                messageView.setText(R.string.neterror_home_message);
                break;
            case 0:
                reloadView.setVisibility(VISIBLE);
                messageView.setText(R.string.neterror_message);
                break;

            case 1:
                reloadView.setVisibility(VISIBLE);
                messageView.setText(R.string.neterror_message);
                break;
            case 4:
                reloadView.setVisibility(VISIBLE);
                messageView.setText(R.string.nosearchdata_message);
                break;

            case 3:
                reloadView.setVisibility(VISIBLE);
                messageView.setText(R.string.neterror_message);
                break;
            default:
                // 未知类型时回退为默认类型
                this.viewType = 3;
                reloadView.setVisibility(VISIBLE);
                messageView.setText(R.string.neterror_message);
        }

        // Each type change also clears the extra-info line, so setOtherInfo must be called after
        // setViewType for its text to stay.
        setOtherInfo("");
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            // Hiding drops the icon's drawable and flags a refresh for the next show.
            iconView.setImageDrawable(null);
            pendingUpdate = true;
        }
        else if (pendingUpdate) {
            setViewType(viewType);
        }
        super.setVisibility(visibility);
    }
}
