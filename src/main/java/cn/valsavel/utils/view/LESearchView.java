/*
 * A search box made of an inflated layout around an LEEditText, with its hint and background taken
 * from XML attributes. Pressing Enter sends the current text to the callback's onSearch and hides
 * the keyboard, and every focus change of the field is forwarded to onFocusChange. The attribute
 * constructors read the attributes before setupListeners, whose initViews applies the hint and
 * colours, so that order matters.
 */
package cn.valsavel.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import cn.valsavel.gjoamobile.R;

import listener.SearchCallback;

public class LESearchView extends RelativeLayout {

    public Context context;
    public LEEditText editText;
    public RelativeLayout contentLayout;
    public RelativeLayout backgroundLayout;

    public String hint;
    public Drawable background;
    public int backgroundColor;
    /**
     * Null until setSearchCallBack is called; every use checks for null first.
     */
    public SearchCallback callback;

    public LESearchView(Context context) {
        super(context);
        this.context = context;
        setupListeners();
    }

    public void clearSearch() {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (callback != null) {
            // Sent even if the field had no focus before, so the callback hears false after each
            // clearSearch.
            callback.onFocusChange(false);
        }
    }

    public final void setupListeners() {
        initViews();

        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half of Enter triggers a search, so one press searches once,
                // not twice.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (callback != null) {
                        callback.onSearch(editText.getText().toString());
                    }

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
                // Returning false leaves the key unconsumed, so the edit text still applies its
                // own handling of it.
                return false;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (callback != null) {
                    callback.onFocusChange(hasFocus);
                }
            }
        });
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GJ_Search_View);
        hint = typedArray.getString(R.styleable.GJ_Search_View_editHint);
        background = typedArray.getDrawable(R.styleable.GJ_Search_View_background);
        // Falls back to the light_gray colour resource when the attribute is absent.
        backgroundColor = typedArray.getColor(R.styleable.GJ_Search_View_backgroundColor, getResources().getColor(R.color.light_gray));
        typedArray.recycle();
    }

    public final void initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_gjsearchview, this);
        editText = findViewById(R.id.gjsearchview_edittext);
        editText.setHint(hint);

        contentLayout = findViewById(R.id.gjsearchview_contentlayout);
        backgroundLayout = findViewById(R.id.gjsearchview_background);
        // The one-argument constructor skips readAttributes, so here the colour is 0, which is
        // fully transparent, and the hint is null.
        backgroundLayout.setBackgroundColor(backgroundColor);
        // A custom drawable goes on the content layout. Without the attribute, that layout keeps
        // the background from its layout file.
        if (background != null)
            contentLayout.setBackground(background);
    }

    public void setTextHint(String hint) {
        this.hint = hint;

        if (editText != null)
            editText.setHint(hint);
    }

    public LESearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs);
        setupListeners();
    }

    public LESearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(context, attrs);
        setupListeners();
    }

    public void setSearchCallBack(SearchCallback mCallback) {
        this.callback = mCallback;
    }
}
