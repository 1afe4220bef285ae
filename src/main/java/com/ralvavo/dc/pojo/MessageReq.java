/*
 * Parses a frame payload into the header fields and data of one device message. The data can later
 * be replaced, an operate number attached, and the creation time is recorded.
 */
package com.ralvavo.dc.pojo;

import com.ralvavo.dc.service.MiscUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class MessageReq {

    private final long deviceType;
    private final long deviceFirmwareVersion;
    private final long command;
    private final long flag;
    private final long packSeq;
    private final String mac;
    private final String clientIp;
    private final long csq;
    private final long restartTimes;
    private final byte[] rawData;
    private byte[] data;
    private long operate;
    private final Instant now = Instant.now();

    /**
     * Reads, in order: five little-endian u32 values, six mac bytes as hex, a length byte followed
     * by that many ASCII bytes of client IP, a status u32, and a u32-length raw block. Whatever is
     * left becomes data. At least 35 bytes are needed, or Netty throws IndexOutOfBoundsException.
     */
    public MessageReq(ByteBuf content) {
        deviceType = content.readUnsignedIntLE();
        deviceFirmwareVersion = content.readUnsignedIntLE();
        command = content.readUnsignedIntLE();
        flag = content.readUnsignedIntLE();
        packSeq = content.readUnsignedIntLE();
        mac = MiscUtil.bytesToHex(ByteBufUtil.getBytes(content.readBytes(6)));
        clientIp = new String(ByteBufUtil.getBytes(content.readBytes(content.readUnsignedByte())), StandardCharsets.US_ASCII);
        long status = content.readUnsignedIntLE(); // csq in the low byte, restart count above it
        // For example, a status of 0x31A gives csq 0x1A (26) and restartTimes 3.
        csq = status & 0xFF;
        restartTimes = status >>> 8;
        rawData = ByteBufUtil.getBytes(content.readBytes((int) content.readUnsignedIntLE()));
        // getBytes copies the remaining readable bytes without moving the reader index.
        data = ByteBufUtil.getBytes(content);
    }

    public long getDeviceType() {
        return deviceType;
    }

    public long getDeviceFirmwareVersion() {
        return deviceFirmwareVersion;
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

    public String getMac() {
        return mac;
    }

    public String getClientIp() {
        return clientIp;
    }

    public long getCsq() {
        return csq;
    }

    public long getRestartTimes() {
        return restartTimes;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getOperate() {
        return operate;
    }

    public void setOperate(long operate) {
        this.operate = operate;
    }

    public Instant getNow() {
        return now;
    }
}
