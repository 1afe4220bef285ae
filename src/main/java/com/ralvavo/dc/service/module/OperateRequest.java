/*
 * Holds the source of an operation request and its raw text, such as WEB with SHT30_READ; both are
 * set through the public constructor and only read after.
 */
package com.ralvavo.dc.service.module;

import com.ralvavo.dc.dao.DataCommModel;

public class OperateRequest {

    private DataCommModel.DataCommSource sourceType;
    private String rawString;

    private OperateRequest() {
    }

    public OperateRequest(DataCommModel.DataCommSource sourceType, String rawString) {
        this.sourceType = sourceType;
        this.rawString = rawString;
    }

    public DataCommModel.DataCommSource getSourceType() {
        return sourceType;
    }

    public String getRawString() {
        return rawString;
    }
}
