package cn.valsavel.utils.network.entity;

/**
 * 接口统一返回结构：{success, data, msg, code, totalPages, totalRecords}
 */
public class ResultBean {

    public boolean success;
    public Object data;
    public String msg;
    public int code;
    public int totalPages;
    public int totalRecords;

}
