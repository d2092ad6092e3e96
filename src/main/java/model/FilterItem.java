package model;

/**
 * LEFilterView 的一个筛选项：name 是勾选框的文字，value 是筛选值
 */
public class FilterItem {
    public String name;
    public String value;
}
