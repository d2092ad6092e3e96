/*
 * Builds the shared custom views on a bare Activity and checks each one through its public fields
 * and callbacks. Tests record callback events into calls, and most assertions compare that list's
 * exact order and contents. show places a view in a layout 600 pixels wide and measures and lays
 * it out for the tests that need real sizes. The cases cover the title bar, the search box and its
 * clear icon, the network-error page, the filter checkboxes, the photo menu's permission request,
 * the segment control and the filter list.
 */
package cn.valsavel.utils.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.valsavel.gjoamobile.R;
import cn.valsavel.mysegment.MySegmentView;
import cn.valsavel.utils.view.photoview.LEPhotoView;
import cn.valsavel.utils.view.popview.VPOAFilterListView;
import listener.SearchCallback;
import model.FilterItem;
import listener.TitleClickListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedViewsTest {

    private Activity activity;
    /**
     * Starts empty for each test, because JUnit creates a new instance of the class for every test
     * method.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The width is exactly 600 and the height at most 800, so the root takes the view's own
     * height. The layout then gives the view a real width, which the clear-icon touch depends on.
     */
    private void show(View view) {
        LinearLayout root = new LinearLayout(activity);
        root.addView(view, new LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 600, root.getMeasuredHeight());
    }

    @Test
    public void titleBarReadsItsAttributesAndReportsBackAndRight() {
        // The attribute set is built directly rather than inflated from XML. It passes the title
        // and right-title text through their R.attr ids.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gj_title, "审批")
                .addAttribute(R.attr.gj_right_title, "刷新")
                .build();
        GJTitleView titleView = new GJTitleView(activity, attrs);
        titleView.setmCallBack(new TitleClickListener() {
            @Override
            public void onBackClick() {
                calls.add("back");
            }

            @Override
            public void onRightClick() {
                calls.add("right");
            }
        });

        assertEquals("审批", titleView.titleText.getText().toString());
        assertEquals("刷新", titleView.rightText.getText().toString());
        // The back icon is visible and has a drawable, even though no icon attribute was given.
        assertEquals(View.VISIBLE, titleView.leftIcon.getVisibility());
        assertNotNull(titleView.leftIcon.getDrawable());

        titleView.backLayout.performClick();
        titleView.rightLayout.performClick();
        // Order matters: back is reported before right, and each is reported once.
        assertEquals(Arrays.asList("back", "right"), calls);
    }

    @Test
    public void searchBoxReportsFocusAndEnterAndClearsWithItsIcon() {
        LESearchView searchView = new LESearchView(activity, Robolectric.buildAttributeSet().build());
        searchView.setSearchCallBack(new SearchCallback() {
            @Override
            public void onSearch(String text) {
                calls.add("search " + text);
            }

            @Override
            public void onFocusChange(boolean focused) {
                calls.add("focus " + focused);
            }
        });
        // Laid out because the touch on the clear icon below depends on the field's width and
        // padding.
        show(searchView);

        LEEditText editText = searchView.editText;
        editText.requestFocus();
        editText.setText("张三");
        // Both the down and up events of enter are sent. calls then holds a single search, with
        // the text, after the focus report.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("focus true", "search 张三"), calls);

        // the clear icon shows while focused with text, and a tap on it empties the field
        assertNotNull(editText.getCompoundDrawables()[2]);
        // x lies one pixel inside the right padding edge, where the end compound drawable sits. An
        // ACTION_UP at that point is what empties the field.
        float x = editText.getWidth() - editText.getPaddingRight() - 1;
        long now = SystemClock.uptimeMillis();
        editText.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals("", editText.getText().toString());
    }

    @Test
    public void netErrorPageShowsItsMessageAndReloads() {
        NetErrorPage page = new NetErrorPage(activity);
        page.setReloadListener(v -> calls.add("reload"));
        // The page is hidden and then shown again, so the state checked is the one reached through
        // setVisibility.
        page.setVisibility(View.GONE);
        page.setVisibility(View.VISIBLE);

        assertEquals(activity.getString(R.string.neterror_message), page.messageView.getText().toString());
        assertEquals(View.VISIBLE, page.reloadView.getVisibility());
        page.reloadView.performClick();
        assertEquals(Arrays.asList("reload"), calls);
    }

    @Test
    public void aShorterTypeListUnchecksTheBoxesItHides() {
        LEFilterView filter = new LEFilterView(activity, Robolectric.buildAttributeSet().build());
        // The callback adds every types string it reports, so calls traces each change in
        // selection.
        filter.setmCallback((keyword, types) -> calls.add(types));
        List<FilterItem> types = new ArrayList<>();
        for (String value : new String[]{"a", "b", "c"}) {
            FilterItem item = new FilterItem();
            item.name = item.value = value;
            types.add(item);
        }
        filter.setDicts(types);
        // Checking the first box reports "a", and checking the third reports "a,c". Narrowing the
        // list to one item then reports "c" and an empty string, which leaves no type selected.
        filter.firstCheckBox.setChecked(true);
        filter.thirdCheckBox.setChecked(true);

        filter.setDicts(types.subList(0, 1));
        assertEquals(Arrays.asList("a", "a,c", "c", ""), calls);
        assertEquals(View.VISIBLE, filter.firstCheckBox.getVisibility());
        assertEquals(View.GONE, filter.thirdCheckBox.getVisibility());
    }

    @Test
    public void theCameraWaitsForItsPermissions() {
        LEPhotoView photos = new LEPhotoView(activity);
        photos.setActivity(activity);
        photos.showPhotoMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 拍照

        // only the permission prompt opens, not the camera
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the request both as the last requested permission, with code 1, and
        // as a started-for-result intent. Once that intent is taken, the queue is empty.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void segmentReportsOnlyAChangeAndItsLabelsAreVisible() {
        MySegmentView segment = new MySegmentView(activity, Robolectric.buildAttributeSet().build());
        segment.setItems(Arrays.asList("待阅", "已阅"));
        // Index 0 is selected before the listener is attached, so that selection is not reported.
        segment.setSelectedIndex(0);
        segment.setOnSegmentChangedListener(index -> calls.add("segment " + index));

        Button unread = segment.buttons.get(0);
        Button read = segment.buttons.get(1);
        // Clicking the already selected button reports nothing. Only the switch to index 1 is
        // reported.
        unread.performClick();
        read.performClick();

        assertEquals(Arrays.asList("segment 1"), calls);
        assertEquals(1, segment.getSelectedIndex());
        // The unselected button takes the opaque colour 0xFF327AE5. The selected button's colour
        // only needs an alpha of 0xFF, which is how the test checks that its label is visible.
        assertEquals(0xFF327AE5, unread.getCurrentTextColor());
        assertTrue((read.getCurrentTextColor() >>> 24) == 0xFF);
    }

    @Test
    public void filterListShowsItsTitleAndList() {
        VPOAFilterListView list = new VPOAFilterListView(activity);
        // The fields must be the very view objects that findViewById returns for these ids.
        assertEquals(list.titleView, list.findViewById(R.id.title));
        assertEquals(list.recyclerView, list.findViewById(R.id.recyclerView));
    }
}
