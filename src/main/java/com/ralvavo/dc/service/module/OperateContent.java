/*
 * Wraps one operation parsed from a line of text; the trimmed line must equal an OperateSpec
 * constant name, or valueOf throws.
 */
package com.ralvavo.dc.service.module;

public class OperateContent {

    private final OperateSpec operateSpec;

    private OperateContent(OperateSpec operateSpec) {
        this.operateSpec = operateSpec;
    }

    public static OperateContent parseOperateLine(String line) {
        return new OperateContent(OperateSpec.valueOf(line.trim()));
    }

    public OperateSpec getOperateSpec() {
        return operateSpec;
    }
}
