package updater;

/**
 * 查询新版本：在后台线程调用，结果交给 callback 的 setInfo 或 setError
 */
public interface UpdateChecker {
    void check(UpdateCallback callback, String url);
}
