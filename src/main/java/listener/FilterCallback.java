package listener;

/**
 * LEFilterView 的筛选回调：关键字搜索时 types 为 null，勾选类型时 keyword 为 null
 */
public interface FilterCallback {
    void onFilter(String keyword, String types);
}
