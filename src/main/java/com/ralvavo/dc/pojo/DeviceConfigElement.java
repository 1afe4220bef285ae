/*
 * Encodes a device's configuration list into bytes.
 */
package com.ralvavo.dc.pojo;

import com.ralvavo.dc.service.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

// one setting of a device's config: u32 key, u32 value
public class DeviceConfigElement {

    private int key;
    private long value;

    /**
     * Returns null for a null or empty list. Otherwise each element adds 8 bytes, key then value,
     * each as a little-endian u32, so two elements give 16 bytes.
     */
    public static byte[] rspConfig(List<DeviceConfigElement> config) {
        if (null == config || config.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DeviceConfigElement element : config) {
            out.writeBytes(MiscUtil.uint322BytesLittleEndian(element.key));
            out.writeBytes(MiscUtil.uint322BytesLittleEndian(element.value));
        }
        return out.toByteArray();
    }
}
