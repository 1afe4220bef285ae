/*
 * Netty TCP server that cuts the byte stream into frames, checks each frame's magic and checksum,
 * and parses the payload into a MessageReq for the registered TcpMessageProcessor. Replies are
 * matched to packs waiting in PendingRequests by mac and pack sequence. setProcessor must run
 * before start, because start reads the port from the processor.
 */
package com.ralvavo.dc.net;

import com.ralvavo.dc.pojo.MessageReq;
import com.ralvavo.dc.service.module.ModuleDefine;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServer {

    private static final Logger logger = LoggerFactory.getLogger(TcpServer.class);

    private static TcpMessageProcessor processor;

    public static void setProcessor(TcpMessageProcessor tcpMessageProcessor) {
        processor = tcpMessageProcessor;
    }

    public static Channel start() throws InterruptedException {
        // One boss thread accepts connections. Each connection gets its own decoder, because a
        // ByteToMessageDecoder keeps bytes buffered per connection.
        Channel channel = new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new FrameDecoder(), new MessageHandler());
                    }
                })
                .bind(processor.getTcpPort()).sync().channel();
        logger.info("TcpServer listens on port " + processor.getTcpPort());
        return channel;
    }

    static class FrameDecoder extends ByteToMessageDecoder {
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // Frame layout: 8 magic bytes, 16 checksum bytes at offset 8, a little-endian u32
            // payload length at offset 24, then the payload. Below 28 readable bytes the length
            // becomes Long.MAX_VALUE, so the check below waits for more data. A length field of 40
            // gives a 68-byte frame.
            long frameLength = in.readableBytes() < 28 ? Long.MAX_VALUE : 28 + in.getUnsignedIntLE(in.readerIndex() + 24);
            if (in.readableBytes() < frameLength) {
                return;
            }
            byte[] frame = new byte[(int) frameLength];
            in.readBytes(frame);
            byte[] content = Arrays.copyOfRange(frame, 28, frame.length);
            // A frame that fails either check has already been read out, so it is dropped and
            // decoding resumes at the next frame.
            if (Arrays.equals(Arrays.copyOf(frame, ProtocolConstants.MAGIC.length), ProtocolConstants.MAGIC) && Arrays.equals(Arrays.copyOfRange(frame, 8, 24), TcpMessageProcessor.computeMd5(content))) {
                out.add(new MessageReq(Unpooled.wrappedBuffer(content)));
            } else {
                logger.info("wrong magic or md5, frame dropped from " + ctx.channel().remoteAddress());
            }
        }
    }

    static class MessageHandler extends SimpleChannelInboundHandler<MessageReq> {
        protected void channelRead0(ChannelHandlerContext ctx, MessageReq request) {
            // Across commands are processed with no pack and with the channel last registered for
            // the request's mac, which is null if none is registered.
            if (ModuleDefine.isAcrossCommand(request.getCommand())) {
                processor.processMessage(request, ctx, PendingRequests.getChannel(request.getMac()), null);
                return;
            }
            Object[] pack = PendingRequests.get(request.getMac() + "-" + request.getPackSeq());
            if (null == pack) {
                // Only a message that answers no waiting pack registers this connection as the
                // device's channel.
                PendingRequests.putChannel(request.getMac(), ctx);
            }
            processor.processMessage(request, ctx, null, pack);
            // The waiting future is completed only after processMessage returns, with the same
            // pack array that was passed to it.
            if (null != pack) {
                ((CompletableFuture<Object[]>) pack[0]).complete(pack);
            }
        }

        public void channelInactive(ChannelHandlerContext ctx) {
            PendingRequests.removeChannel(ctx);
        }
    }
}
