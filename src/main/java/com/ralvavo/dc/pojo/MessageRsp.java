/*
 * Reply fields for a device: command, flag, pack sequence, data and an error type.
 */
package com.ralvavo.dc.pojo;

public class MessageRsp {

    private long command;
    private long flag;
    private long packSeq;
    private byte[] data;
    private final long errorType;

    /**
     * Error-only reply: command, flag and pack sequence stay 0 and data stays null.
     */
    public MessageRsp(long errorType) {
        this.errorType = errorType;
    }

    public MessageRsp(String mac, long command, long flag, long packSeq, byte[] data, MessageReq request, long errorType) {
        this.command = command;
        this.flag = flag;
        this.packSeq = packSeq;
        this.data = data;
        this.errorType = errorType;
    }

    public long getCommand() {
        return command;
    }

    public long getFlag() {
        return flag;
    }

    public long getPackSeq() {
        return packSeq;
    }

    public byte[] getData() {
        return data;
    }

    public long getErrorType() {
        return errorType;
    }
}
