package com.ralvavo.dc.net;

import java.nio.charset.StandardCharsets;

// a frame: MAGIC | MD5 (16) | u32 length | content, integers little-endian
public class ProtocolConstants {

    public static final byte[] MAGIC = "DCFRAME1".getBytes(StandardCharsets.US_ASCII);
}
