/*
 * Builds a horizontal row of equal-width buttons that acts as a segmented control. setItems
 * creates one button per string. A click looks up the button's position in the list; if it differs
 * from the current index, setSelectedIndex gives every button the normal style, then gives the
 * chosen one the selected style, and finally notifies the listener. The two-argument constructor
 * reads colours, sizes and backgrounds from XML attributes and falls back to resource drawables
 * for missing backgrounds.
 */
package cn.valsavel.mysegment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MySegmentView extends LinearLayout {

  public Context context;
  public List<Button> buttons;
  public int textColorNormal;
  public int textColorSelected;
  public Drawable normalBackground;
  public Drawable selectedBackground;
  /**
   * Starts at 0 without any button styled as selected, so clicking the first button fires no
   * change until setSelectedIndex has been called with another index.
   */
  public int selectedIndex;
  public int textSizeNormal;
  public int textSizeSelected;

  public OnSegmentChangedListener segmentListener;

  public MySegmentView(Context context) {
    super(context);
    init(context);
  }

  public MySegmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
    initAttributes(context, attrs);
    // Either background attribute may be absent, so default drawables fill the gap.
    if (normalBackground == null) {
      normalBackground = context.getResources().getDrawable(R.drawable.seg_nor);
    }
    if (selectedBackground == null) {
      selectedBackground = context.getResources().getDrawable(R.drawable.seg_sel);
    }
  }

  /**
   * items: 需要显示的item
   */
  public void setItems(List<String> items) {
    // Old buttons are removed before new ones are built; selectedIndex is left unchanged.
    if(buttons!=null){
      removeAllViews();
    }
    buttons = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      String item = items.get(i);

      Button button = new Button(context);
      // Width 0 with weight 1 gives each button an equal share of the row; three items each get a
      // third.
      LayoutParams buttonLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
      button.setText(item);
      // New buttons get a fixed text size of 16 and the normal background, but the attribute
      // colours and sizes are applied only by setSelectedIndex.
      button.setTextSize(16);
      button.setLayoutParams(buttonLayoutParams);
      addView(button, i);
      button.setBackground(normalBackground);
      buttons.add(button);
      button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          onButtonClicked((Button) v);
        }
      });
    }
  }

  public final void onButtonClicked(Button newSelectedButton) {
    // indexOf gives the clicked button's position; clicking the already selected index does
    // nothing.
    int newSelectedIndex = buttons.indexOf(newSelectedButton);
    if (selectedIndex != newSelectedIndex) {
      setSelectedIndex(newSelectedIndex);
      if (segmentListener != null) {
        segmentListener.onSegmentChanged(selectedIndex);
      }
    }
  }

  public final void init(Context context) {
    this.context = context;
    this.setOrientation(LinearLayout.HORIZONTAL);
  }

  public final void initAttributes(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MySegmentView);
    // Defaults when attributes are missing: normal text 0xFF327AE5, selected text opaque white,
    // and 15 for both sizes, which setSelectedIndex applies as sp.
    textColorNormal = typedArray.getColor(R.styleable.MySegmentView_ms_text_color_nor, 0xFF327AE5);
    textColorSelected = typedArray.getColor(R.styleable.MySegmentView_ms_text_color_sel, 0xFFFFFFFF);
    normalBackground = typedArray.getDrawable(R.styleable.MySegmentView_ms_button_bg_nor);
    selectedBackground = typedArray.getDrawable(R.styleable.MySegmentView_ms_button_bg_sel);
    textSizeNormal = typedArray.getInt(R.styleable.MySegmentView_ms_text_size_nor_sp, 15);
    textSizeSelected = typedArray.getInt(R.styleable.MySegmentView_ms_text_size_sel_sp, 15);
    typedArray.recycle();
  }

  public void setOnSegmentChangedListener(OnSegmentChangedListener listener) {
    segmentListener = listener;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setSelectedIndex(int index) {
    selectedIndex = index;
    // The fallback is repeated here because the one-argument constructor never loads attributes or
    // default drawables.
    if (normalBackground == null) {
      normalBackground = context.getResources().getDrawable(R.drawable.seg_nor);
    }
    if (selectedBackground == null) {
      selectedBackground = context.getResources().getDrawable(R.drawable.seg_sel);
    }

    // Every button is reset first so that only the chosen one ends up highlighted.
    for (Button button : buttons) {
      button.setBackground(normalBackground);
      button.setTextColor(textColorNormal);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
    }

    // index must lie within the current item list, and setItems must already have built the
    // buttons.
    Button selectedButton = buttons.get(index);
    selectedButton.setBackground(selectedBackground);
    selectedButton.setTextColor(textColorSelected);
    selectedButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSelected);
  }
}
