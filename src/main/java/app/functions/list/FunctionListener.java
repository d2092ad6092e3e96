/*
 * Two no-argument callbacks that FunctionListAdapter passes to each FunctionListView.
 */
package app.functions.list;

public interface FunctionListener {
    void onTopChanged();

    void onFrequentChanged();
}
