package com.ralvavo.dc.service.module;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class ModuleDefine {

    // pack sequences of commands sent across from the web side; the device's own stop at 0xDFFFFFFF
    public static final AtomicLong PACK_SEQ_COMMAND_ACROSS = new AtomicLong(0xE0000000L);

    public enum ModuleType {
        // temperature and humidity sensor: the sensor's 6 bytes, T msb, lsb, crc, RH msb, lsb, crc
        SHT30(1, 1001L, new ModuleHandler() {
            protected Map<String, Double> decode(ByteBuffer data) {
                return new TreeMap<>(Map.of("temperature C", -45 + 175.0 * Short.toUnsignedInt(data.getShort(0)) / 65535,
                        "humidity %RH", 100.0 * Short.toUnsignedInt(data.getShort(3)) / 65535));
            }
        }),
        // 16-bit ADC, two channels of unipolar codes (msb first) against a 2.5 V reference
        TM7705(2, 1002L, new ModuleHandler() {
            protected Map<String, Double> decode(ByteBuffer data) {
                return new TreeMap<>(Map.of("channel1 V", 2.5 * Short.toUnsignedInt(data.getShort(0)) / 65536,
                        "channel2 V", 2.5 * Short.toUnsignedInt(data.getShort(2)) / 65536));
            }
        });

        private final int id;
        private final long command;
        private final ModuleHandler handler;

        ModuleType(int id, long command, ModuleHandler handler) {
            this.id = id;
            this.command = command;
            this.handler = handler;
        }

        public int getId() {
            return id;
        }

        public ModuleHandler getHandler() {
            return handler;
        }

        public static ModuleType fromCommand(long command) {
            for (ModuleType type : values()) {
                if (type.command == command) {
                    return type;
                }
            }
            return null;
        }
    }

    public static boolean isAcrossCommand(long command) {
        return 5000L == command;
    }
}
