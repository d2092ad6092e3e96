// Replacement of BaseRecyclerViewAdapterHelper 2.x's section entry (not served by any registry),
// written from its callers: either a header with its text or a row holding one item t.
package com.chad.library.adapter.base.entity;

public abstract class SectionEntity<T> {
    public boolean isHeader;
    public String header;
    public T t;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionEntity(T t) {
        this.t = t;
    }
}
