/*
 * Title bar built from an inflated layout with a left back area, a centred title and a right
 * action area, configured from GJ_Title_View XML attributes. The two attribute constructors read
 * the attributes and then call initView, which inflates and finds the child views before
 * updateViews applies the settings. The single-argument constructor skips attribute reading, so
 * fields keep Java defaults: showLeftIcon false and no texts or drawables. Clicks on the left and
 * right areas go to the TitleClickListener set through setmCallBack, but only while that area is
 * visible.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valsavel.gjoamobile.R;

import listener.TitleClickListener;

/**
 * GJ标题栏View
 */
public class GJTitleView extends LinearLayout implements View.OnClickListener {

    public Context context;

    public LinearLayout backLayout, rightLayout, centerLayout;

    public ImageView leftIcon, rightIcon, logoIcon;

    public TextView rightText, leftText, titleText;

    /**
     * The attribute defaults to true, so the fixed icon resource takes precedence over a left
     * drawable unless gj_show_left_icon is false.
     */
    public boolean showLeftIcon;
    public String leftTitle;
    public String title;
    public String rightTitle;
    public Drawable leftDrawable;
    public Drawable rightDrawable;

    public TitleClickListener callback;

    public GJTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(context, attrs);
        initView();
    }

    public GJTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        initView();
    }

    /**
     * 初始化布局
     */
    public final void initView() {
        findViews();
        updateViews();
    }

    /**
     * 更新布局文件中的一些View
     */
    public void updateViews() {
        // Left-side precedence: the fixed icon when showLeftIcon is set, otherwise leftDrawable,
        // otherwise leftTitle as text, which may be null.
        if (showLeftIcon) {
            leftIcon.setVisibility(VISIBLE);
            leftText.setVisibility(GONE);
            leftIcon.setImageResource(2131689476);
        } else {
            if (leftDrawable != null) {
                leftIcon.setVisibility(VISIBLE);
                leftText.setVisibility(GONE);
                leftIcon.setImageDrawable(leftDrawable);
            } else {
                leftIcon.setVisibility(GONE);
                leftText.setVisibility(VISIBLE);
                leftText.setText(leftTitle);
            }
        }

        // A null title leaves whatever text the inflated layout already has.
        if (title != null) {
            titleText.setText(title);
        }

        // The right area is always made visible; a drawable wins over text, and with neither set
        // the text view shows rightTitle even when it is null.
        rightLayout.setVisibility(VISIBLE);
        if (rightDrawable != null) {
            rightIcon.setVisibility(VISIBLE);
            rightText.setVisibility(GONE);
            rightIcon.setImageDrawable(rightDrawable);
        } else {
            rightIcon.setVisibility(GONE);
            rightText.setVisibility(VISIBLE);
            rightText.setText(rightTitle);
        }

        // Both areas share this view as their click listener, and onClick tells them apart by view
        // id.
        backLayout.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
    }

    /**
     * 读配置
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        // Fills the fields that updateViews reads, so it must run before initView.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GJ_Title_View);

        //左边返回菜单
        leftTitle = typedArray.getString(R.styleable.GJ_Title_View_gj_left_title);
        leftDrawable = typedArray.getDrawable(R.styleable.GJ_Title_View_gj_left_drawable);

        //中间标题
        title = typedArray.getString(R.styleable.GJ_Title_View_gj_title);

        //右边的菜单
        rightTitle = typedArray.getString(R.styleable.GJ_Title_View_gj_right_title);
        rightDrawable = typedArray.getDrawable(R.styleable.GJ_Title_View_gj_right_drawable);

        showLeftIcon = typedArray.getBoolean(R.styleable.GJ_Title_View_gj_show_left_icon, true);

        // Recycled only after every attribute has been read.
        typedArray.recycle();
    }

    /**
     * 抓个UI控件
     */
    public final void findViews() {
        // Inflates into this LinearLayout as the root; the findViewById calls below depend on this
        // having run first.
        LayoutInflater.from(context).inflate(2131558496, this);

        backLayout = findViewById(R.id.gj_title_left_back_layout);
        leftIcon = findViewById(R.id.gj_title_left_icon);
        leftText = findViewById(R.id.gj_title_left_menu);
        titleText = findViewById(R.id.gj_title_center_text);
        rightLayout = findViewById(R.id.gj_title_right_layout);
        rightText = findViewById(R.id.gj_title_right_menu);
        rightIcon = findViewById(R.id.gj_title_right_icon);
        centerLayout = findViewById(R.id.gj_title_center_layout);
        logoIcon = findViewById(R.id.gj_title_logo_menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gj_title_left_back_layout:
                // Skips the callback when the area is not VISIBLE, for example after
                // hideBackButton.
                if (backLayout.getVisibility() == VISIBLE) {
                    if (callback != null) {
                        callback.onBackClick();
                    }
                }
                break;
            case R.id.gj_title_right_layout:
                // Forwarded only while the right area is VISIBLE and a callback is set.
                if (rightLayout.getVisibility() == VISIBLE) {
                    if (callback != null) {
                        callback.onRightClick();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates both the field and the TextView; titleText exists once any constructor has finished.
     */
    public void setTitle(String title) {
        this.title = title;
        titleText.setText(title);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the area keeps its space in the layout.
     */
    public void hideBackButton() {
        backLayout.setVisibility(INVISIBLE);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads no attributes, so showLeftIcon is false and no texts or drawables are set. The left
     * side therefore shows an empty text view, and the right side shows its text view with a null
     * rightTitle.
     */
    public GJTitleView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * Until this is set, or if it is set to null, clicks on both areas are ignored.
     */
    public void setmCallBack(TitleClickListener callback) {
        this.callback = callback;
    }
}
