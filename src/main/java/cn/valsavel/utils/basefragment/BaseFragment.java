/*
 * Base fragment that keeps the host activity and an ActivityHelper from onAttach, stores the root
 * view in onViewCreated, and then calls the onInitFinished hook. Paging goes through loadData:
 * refreshData sets pageNo to 1 with dataState 1, and loadMore increments pageNo with dataState 2.
 * After a response, subclasses call finishRefreshOrLoad and updateLoadMore, which read the same
 * pageNo.
 */
package cn.valsavel.utils.basefragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.valsavel.utils.network.entity.ResultBean;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import network.ActivityHelper;

/**
 * 基础 Fragment：宿主 Activity、根视图、网络请求与分页刷新。
 * 子类在 onCreateView 中以 x.view().inject(this, inflater, container) 注入并返回视图。
 */
public class BaseFragment extends Fragment {

    /** 宿主 Activity */
    public Activity activity;
    /** 注入后返回的根视图 */
    public View rootView;
    public ActivityHelper httpHelper;
    /** 当前页码 */
    public int pageNo = 1;
    /** 数据状态：1 刷新（重建列表），2 加载更多（追加） */
    public int dataState = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
        // Obtained per attach from the context, so it is null before onAttach.
        httpHelper = ActivityHelper.getInstance(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        onInitFinished();
    }

    /** 视图注入完成，子类可重写 */
    public void onInitFinished() {

    }

    public Activity getHostActivity() {
        return activity;
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** 加载数据，子类重写；刷新与加载更多都经由此处 */
    public void loadData() {

    }

    /** 下拉刷新：回到第一页并重建列表 */
    public void refreshData() {
        pageNo = 1;
        dataState = 1;
        loadData();
    }

    /** 加载更多：下一页并追加 */
    public void loadMore() {
        // Incremented before the request, so pageNo names the page being fetched.
        pageNo += 1;
        dataState = 2;
        loadData();
    }

    /** 刷新或加载完成后收起相应头部/底部 */
    public void finishRefreshOrLoad(RefreshLayout refreshLayout) {
        // Page 1 while refreshing closes the header. Every other case closes the footer, including
        // page 1 loaded without a pull.
        if (pageNo == 1 && refreshLayout.getState() == RefreshState.Refreshing) {
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
    }

    /** 根据总页数启用或禁用加载更多 */
    public void updateLoadMore(RefreshLayout refreshLayout, ResultBean resultBean) {
        // Load more stays on only while pages remain. With totalPages 3 it is enabled at pageNo 2
        // and disabled at pageNo 3; a null result disables it.
        refreshLayout.setEnableLoadMore(resultBean != null && resultBean.totalPages > pageNo);
    }
}
