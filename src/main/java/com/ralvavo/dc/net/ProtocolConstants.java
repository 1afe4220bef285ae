/*
 * Eight ASCII bytes that must open every frame TcpServer accepts.
 */
package com.ralvavo.dc.net;

import java.nio.charset.StandardCharsets;

public class ProtocolConstants {

    public static final byte[] MAGIC = "DCFRAME1".getBytes(StandardCharsets.US_ASCII);
}
