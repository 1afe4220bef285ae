/*
 * Byte and hex conversions for the device protocol, plus JSON conversion with one shared Jackson
 * mapper.
 */
package com.ralvavo.dc.service;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UncheckedIOException;
import java.util.HexFormat;

public class MiscUtil {

    /**
     * Field visibility ANY lets private fields be serialized without getters, and JavaTimeModule
     * lets Instant values be written.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public static byte[] uint322BytesLittleEndian(long value) {
        // Keeps the low 32 bits, least significant byte first: 0x12345678 gives 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static Long bytesToUint32LittleEndian(byte[] bytes) {
        // Reads the first four bytes, and fewer throw ArrayIndexOutOfBoundsException. The masks
        // keep the result between 0 and 4294967295.
        return (bytes[0] & 0xFFL) | (bytes[1] & 0xFFL) << 8 | (bytes[2] & 0xFFL) << 16 | (bytes[3] & 0xFFL) << 24;
    }

    public static byte[] hexToBytes(String hex) {
        // Throws IllegalArgumentException on odd length or non-hex characters.
        return HexFormat.of().parseHex(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static String jsonObject2String(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // Rethrown unchecked, since JsonProcessingException is an IOException.
            throw new UncheckedIOException(e);
        }
    }

    public static Object jsonStr2ClassType(String json, Class<?> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
