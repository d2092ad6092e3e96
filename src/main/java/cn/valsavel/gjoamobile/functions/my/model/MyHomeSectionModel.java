/*
 * Row model for section adapters: either a header with its text, or an item that wraps a
 * BaseUserInfo.
 */
package cn.valsavel.gjoamobile.functions.my.model;

import com.chad.library.adapter.base.entity.SectionEntity;

public class MyHomeSectionModel extends SectionEntity<BaseUserInfo> {
    private boolean isMore;//判断是否有更多

    public MyHomeSectionModel(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public MyHomeSectionModel(BaseUserInfo t) {
        super(t);
    }
}
