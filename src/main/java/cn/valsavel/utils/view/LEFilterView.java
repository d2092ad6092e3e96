/*
 * A filter header that pairs a search field with up to three option checkboxes in a collapsible
 * panel, and reports either a typed keyword or the checked option values through one callback.
 * Tapping the header toggles the panel. Opening the panel clears the search text and drops search
 * focus, and focusing the search field closes the panel. A search passes a keyword with null
 * types; a checkbox change passes a null keyword with a comma-joined list of checked values.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.valsavel.gjoamobile.R;

import java.util.List;

import model.FilterItem;

import listener.FilterCallback;
import listener.SearchCallback;

public class LEFilterView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    public String hint;
    public Context context;
    public LESearchView searchView;

    public ImageView arrowIcon;
    public LinearLayout optionsLayout;
    public RelativeLayout headerLayout;

    public CheckBox firstCheckBox;
    public CheckBox secondCheckBox;
    public CheckBox thirdCheckBox;

    /**
     * Only updateExpanded applies this to the panel; flipping the field alone changes nothing on
     * screen.
     */
    public boolean expanded;

    public List<FilterItem> dicts;

    public FilterCallback callback;

    public LEFilterView(Context context) {
        super(context);
        this.context = context;
        bindSearchView();
    }

    public final void toggleExpanded() {
        expanded = !expanded;
        updateExpanded();
    }

    public final void updateExpanded() {
        if (expanded)
        {
            // clearSearch hides the keyboard and reports a loss of focus. The focus handler below
            // ignores false, so this cannot collapse the panel again.
            searchView.editText.setText("");
            searchView.clearSearch();

            optionsLayout.setVisibility(View.VISIBLE);
        }
        else {
            optionsLayout.setVisibility(View.GONE);
        }
    }

    public final void bindSearchView() {
        initViews();

        if (searchView != null)
            searchView.setSearchCallBack(new SearchCallback() {
                @Override
                public void onFocusChange(boolean focused) {
                    if (focused) {
                        expanded = false;
                        updateExpanded();
                    }
                }

                @Override
                public void onSearch(String keyword) {
                    if (callback != null) {
                        callback.onFilter(keyword, null);
                    }
                }
            });
    }

    /**
     * Only the hint is read. The constructors call this before bindSearchView so that initViews
     * can put the hint on the search field.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GJ_Search_View);
        hint = typedArray.getString(R.styleable.GJ_Search_View_editHint);
        typedArray.recycle();
    }

    public final void initViews() {
        // Inflates into this layout itself, so the views found below are its children.
        LayoutInflater.from(context).inflate(R.layout.view_gjformview, this);
        searchView = findViewById(R.id.gjformview_searchview);
        searchView.editText.setHint(hint);

        arrowIcon = findViewById(R.id.gjformview_arrow);
        optionsLayout = findViewById(R.id.gjformview_options);
        headerLayout = findViewById(R.id.gjformview_header);
        headerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpanded();
            }
        });

        firstCheckBox = findViewById(R.id.gjformview_checkbox1);
        secondCheckBox = findViewById(R.id.gjformview_checkbox2);
        thirdCheckBox = findViewById(R.id.gjformview_checkbox3);
        firstCheckBox.setOnCheckedChangeListener(this);
        secondCheckBox.setOnCheckedChangeListener(this);
        thirdCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (callback != null) {
            // Box index matches list index, so the ith visible checked box contributes
            // dicts.get(i).value.
            CheckBox[] cbs = new CheckBox[] {firstCheckBox, secondCheckBox, thirdCheckBox};
            StringBuilder typeBuilder = new StringBuilder();
            for (int i = 0; i < cbs.length; i++) {
                CheckBox cb = cbs[i];
                if (cb.getVisibility() == View.VISIBLE && cb.isChecked()) {
                    // With the first and third boxes checked and values A and C, this builds
                    // "A,C,", which the trim below turns into "A,C".
                    typeBuilder.append(this.dicts.get(i).value).append(",");
                }
            }

            // 去掉末尾的逗号
            String types = typeBuilder.toString();
            if (!com.blankj.utilcode.util.StringUtils.isEmpty(types))
                types = types.substring(0, typeBuilder.length() - 1);

            // When nothing is checked, the callback receives an empty string, not null.
            callback.onFilter(null, types);
        }
    }

    public void setDicts(List<FilterItem> dicts) {
        CheckBox[] cbs = new CheckBox[] {firstCheckBox, secondCheckBox, thirdCheckBox};
        for (int i = 0; i < cbs.length; i++) {
            CheckBox cb = cbs[i];
            // Unchecking fires onCheckedChanged for each box that was checked, so the callback may
            // run here before the new list is applied.
            cb.setChecked(false);
            cb.setVisibility(GONE);
        }
        // Set after the reset: its unchecking reports the boxes still shown from the old list.
        this.dicts = dicts;

        List<FilterItem> shown = dicts;
        // Only the first three items get boxes and later items are ignored. With fewer than three
        // items the remaining boxes stay hidden, and an empty list leaves all three hidden.
        if (dicts.size() > 3) {
            shown = dicts.subList(0, 3);
        }

        for (int i = 0; i < shown.size(); i++) {
            FilterItem item = shown.get(i);

            CheckBox checkBox = cbs[i];
            checkBox.setVisibility(VISIBLE);
            // Each box shows the item's name, while the callback reports the item's value.
            checkBox.setText(item.name);
        }
    }

    public void setTextHint(String hint) {
        this.hint = hint;

        if (searchView != null) {
            searchView.editText.setHint(hint);
        }
    }

    public LEFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        bindSearchView();
    }

    public LEFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(context, attrs);
        bindSearchView();
    }

    /**
     * Replaces any earlier callback; with null, searches and checkbox changes are not reported.
     */
    public void setmCallback(FilterCallback callback) {
        this.callback = callback;
    }
}
