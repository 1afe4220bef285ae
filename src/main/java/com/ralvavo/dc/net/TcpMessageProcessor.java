/*
 * Handles a device TCP protocol. processMessage takes a decoded request, refreshes or creates the
 * device record in MongoDB through prepareDevice, and then does one of two things: it hands
 * uploads to a module handler, or it relays user operation requests (command 5000) to the device's
 * own channel. It then writes a framed, MD5-signed reply. webCommandSend builds a request frame
 * for a device and pushes it through socketSend over a blocking socket to this process's own TCP
 * port, counting failures on the device's stored TCP host. Frames are magic, a 16-byte salted MD5,
 * a 4-byte little-endian length and then the content. A static counter numbers outgoing web
 * commands, and PendingRequests holds relayed requests until the device answers or 10 seconds
 * pass.
 */
package com.ralvavo.dc.net;

import com.ralvavo.dc.crypto.LicenseManager;
import com.ralvavo.dc.dao.ApiKeyModel;
import com.ralvavo.dc.dao.DataCommModel;
import com.ralvavo.dc.dao.DeviceModel;
import com.ralvavo.dc.dao.DeviceTCPHostModel;
import com.ralvavo.dc.dao.LockInfoModel;
import com.ralvavo.dc.dao.ModuleInfoModel;
import com.ralvavo.dc.pojo.DeviceConfigElement;
import com.ralvavo.dc.pojo.MessageReq;
import com.ralvavo.dc.pojo.MessageRsp;
import com.ralvavo.dc.service.ConfigProperties;
import com.ralvavo.dc.service.DataInitService;
import com.ralvavo.dc.service.EmailService;
import com.ralvavo.dc.service.MiscUtil;
import com.ralvavo.dc.service.MongoDBService;
import com.ralvavo.dc.service.ProjectBuildService;
import com.ralvavo.dc.service.WebClientService;
import com.ralvavo.dc.service.module.ModuleDefine;
import com.ralvavo.dc.service.module.ModuleHandler;
import com.ralvavo.dc.service.module.OperateContent;
import com.ralvavo.dc.service.module.OperateRequest;
import com.ralvavo.dc.service.module.OperateSpec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public class TcpMessageProcessor {

    /**
     * Appended after the data in every digest this class computes, so both ends must use the same
     * salt for signatures to match.
     */
    public static final String SALT = "dc";

    private final ConfigProperties configProperties;
    private final MongoDBService mongoDBService;
    private final WebClientService webClientService;
    private final EmailService emailService;
    private final DataInitService dataInitService;
    private final ProjectBuildService projectBuildService;

    /**
     * Shared by all instances and read or changed only inside the synchronized nextPackSeq, so
     * concurrent web commands never get the same sequence number between wraps.
     */
    private static long packSeqCounter = 0x00000001;

    private static final Logger logger = LoggerFactory.getLogger(TcpMessageProcessor.class);

    public TcpMessageProcessor(ConfigProperties configProperties, MongoDBService mongoDBService, WebClientService webClientService, EmailService emailService, DataInitService dataInitService, ProjectBuildService projectBuildService) {
        this.configProperties = configProperties;
        this.mongoDBService = mongoDBService;
        this.webClientService = webClientService;
        this.emailService = emailService;
        this.dataInitService = dataInitService;
        this.projectBuildService = projectBuildService;
    }

    public ConfigProperties getConfigProperties() {
        return configProperties;
    }

    /**
     * Serves both as the port recorded on a device's TCP host and as the loopback destination of
     * webCommandSend.
     */
    public Integer getTcpPort() {
        return configProperties.TCP_PORT();
    }

    /**
     * With increase false it returns the current value unchanged. With increase true it advances
     * first and wraps into the range 1..0xDFFFFFFF: at 0xDFFFFFFF the increment gives 0xE0000000,
     * which exceeds the limit and resets to 1. Since the counter starts at 1, the first increasing
     * call returns 2.
     */
    private static synchronized long nextPackSeq(boolean increase) {
        if (increase) {
            packSeqCounter++;
            if (packSeqCounter > 0xDFFFFFFFL) {
                packSeqCounter = 0x00000001;
            }
        }
        return packSeqCounter;
    }

    /**
     * Returns null when the local host name cannot be resolved, and that null is then stored as
     * the device's TCP host.
     */
    private String getLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Looks up the device by its MAC. An unknown device sending an across command gets no record
     * and null is returned; any other unknown device is created first. The returned model is not
     * saved as a whole here: only its TCP host and lock info are persisted, and processMessage
     * saves the rest.
     */
    private DeviceModel prepareDevice(MessageReq request) {
        Instant ts = Instant.now();
        DeviceModel model = mongoDBService.findOneByField("deviceNo", request.getMac(), DeviceModel.class);
        if (null == model) {
            if (ModuleDefine.isAcrossCommand(request.getCommand())) {
                return null;
            }
            model = createDevice(request, ts);
        }

        // Across commands only bump their own time and counter. Signal, upload and TCP host
        // bookkeeping is left for the device's direct uploads.
        if (ModuleDefine.isAcrossCommand(request.getCommand())) {
            model.setAcrossCommandTime(ts);
            model.setAcrossCommandTimes(null == model.getAcrossCommandTimes() ? 1L : model.getAcrossCommandTimes() + 1L);
        } else {
            model.setCsqCurrent(request.getCsq());
            // Keeps running minimum and maximum signal values. For example, with low 10 and max
            // 20, a reading of 25 raises the max to 25 and leaves the low at 10.
            if (null == model.getCsqLow() || request.getCsq() < model.getCsqLow()) {
                model.setCsqLow(request.getCsq());
            }
            if (null == model.getCsqMax() || request.getCsq() > model.getCsqMax()) {
                model.setCsqMax(request.getCsq());
            }
            model.setUploadTime(ts);
            // A freshly created device starts at 0, so its first message leaves timesUpload at 1.
            model.setTimesUpload(model.getTimesUpload() + 1L);

            // Records this server's address and TCP port as the route for later web commands and
            // resets the failure count that socketSend uses to drop the route.
            DeviceTCPHostModel deviceTCPHost = null == model.getDeviceTCPHost() ? new DeviceTCPHostModel() : model.getDeviceTCPHost();
            model.setDeviceTCPHost(deviceTCPHost);
            deviceTCPHost.setHost(getLocalHostAddress());
            deviceTCPHost.setPort(getTcpPort());
            deviceTCPHost.setFailedTimes(0);
            deviceTCPHost.setTime(ts);
            model.setDeviceType(DeviceModel.DeviceType.getById((int) request.getDeviceType()));
            model.setDeviceFirmWareVersion(request.getDeviceFirmwareVersion());
            model.saveDeviceTCPHost("TCPProcessCommon");
        }
        model.setClientIp(request.getClientIp());

        // Bit 2 of the flag marks a restart report. It is acted on only when the reported restart
        // count differs from the stored one, which resets the per-boot alive counters and the lock
        // sensor statuses.
        if ((request.getFlag() & 2L) > 0L && (null ==  model.getTimesRestart() || model.getTimesRestart() != request.getRestartTimes())) {
            model.setRestartTime(request.getNow());
            if (null ==  model.getTimesRestart() || model.getTimesRestart() != request.getRestartTimes()) {
                LockInfoModel lockInfoModel = model.getLockInfoModel();
                lockInfoModel.setRestartTimes(request.getRestartTimes());
                lockInfoModel.setSht30Status(0);
                lockInfoModel.setTm7705Status(0);
                lockInfoModel.setUpdateTime(request.getNow());
                lockInfoModel.setId(model.getId());
                model.saveLockInfoModel();
            }

            model.setTimesRestart(request.getRestartTimes());
            model.setAlivePackSeqDevice(0L);
            model.setAlivePackSeqTCP(0L);
            model.setAliveRunSeconds(0L);
            model.setAliveTimesReconn(0L);
        }

        // Bit 8 takes precedence over bit 4. With both set, only the device-side alive sequence is
        // updated.
        if ((request.getFlag() & 8L) > 0L) {
            model.setAlivePackSeqDevice(request.getPackSeq());
        } else if ((request.getFlag() & 4L) > 0L) {
            model.setAlivePackSeqTCP(request.getPackSeq());
        }

        return model;
    }

    /**
     * Removes the stored route, so a following webCommandSend returns -2 for this device.
     */
    public void clearDeviceTcpHost(String deviceNo) {
        mongoDBService.updateByField(DeviceModel.class, "deviceNo", deviceNo, "deviceTCPHost", null);
    }

    /**
     * Initial counters are all zero and low, max and current signal are set to the first reading.
     * The device belongs to the configured admin user and is saved before modules are attached,
     * which lets setModuleToDevice work with a persisted record.
     */
    private DeviceModel createDevice(MessageReq request, Instant createTime) {
        Instant ts = Instant.now();
        DeviceModel model = new DeviceModel();
        model.setCreateTime(createTime);
        model.setClientIp(request.getClientIp());
        model.setForwardStatus(false);
        model.setCsqCurrent(request.getCsq());
        model.setCsqLow(request.getCsq());
        model.setCsqMax(request.getCsq());
        model.setUploadTime(ts);
        model.setDeviceFirmWareVersion(request.getDeviceFirmwareVersion());
        model.setAlivePackSeqDevice(0L);
        model.setAlivePackSeqTCP(0L);
        model.setAliveTimesReconn(0L);
        model.setAliveRunSeconds(0L);
        model.setTimesReconn(0L);
        model.setTimesRestart(0L);
        model.setTimesUpload(0L);
        model.setRunSeconds(0L);
        model.setAliveTimesMeta(0L);

        model.setDeviceType(DeviceModel.DeviceType.getById((int) request.getDeviceType()));

        model.setDeviceNo(request.getMac());
        model.setDeviceStatus(DeviceModel.DeviceStatus.ENABLED);
        model.setUserId(configProperties.ADMIN_USER_MODEL().getId());
        mongoDBService.save("utilDeviceCreate", model);
        dataInitService.setModuleToDevice(model);
        return model;
    }

    /**
     * Guards on the stored route: no host gives -2, an empty host, zero port or zero time gives
     * -3. In production (ENV_PRODUCTION 1) a route older than 6 * 60 * 60 = 21600 seconds gives
     * -4; for example, a route recorded 7 hours ago is 25200 seconds old and is rejected.
     */
    public MessageRsp webCommandSend(long command, long flag, DeviceModel deviceModel, byte[] cmdData, OperateRequest operateRequest) {
        String mac = deviceModel.getDeviceNo();
        DeviceTCPHostModel host = deviceModel.getDeviceTCPHost();
        if (null == host) {
            logger.info("webCommandSend mac " + mac + " no TCP connection host");
            return new MessageRsp(-2L);
        }
        String ip = host.getHost();
        int port = host.getPort();
        long time = host.getTime().getEpochSecond();
        if (0 == ip.length() || 0 == port || 0 == time) {
            logger.info("webCommandSend mac " + mac + " TCP connection host wrong");
            return new MessageRsp(-3L);
        }
        if (configProperties.ENV_PRODUCTION() == 1 && System.currentTimeMillis() / 1000 - time > 6 * 60 * 60) {
            logger.info("commandSend mac " + mac + " TCP connection too old");
            return new MessageRsp(-4L);
        }

        // Every accepted call consumes a new sequence number, even if the send later fails.
        long packSeq = nextPackSeq(true);
        ByteBuf content = Unpooled.buffer();
        // The content layout is two zero words, command, flag and sequence (all little-endian
        // uint32), the MAC bytes, a zero client IP length byte, the value 1, then the JSON length,
        // the JSON of the operate request and the raw command data.
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(0L));
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(0L));
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(command));
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(flag));
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(packSeq));
        content.writeBytes(MiscUtil.hexToBytes(mac));
        content.writeByte(0); // clientIp.length
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(1L));
        String operateRequestStr = MiscUtil.jsonObject2String(operateRequest);
        // The length is the byte count of the encoded JSON, not its character count, so multi-byte
        // characters are counted correctly as long as both getBytes calls use the same charset.
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(operateRequestStr.getBytes().length)); // operateRequestStr bytes length
        content.writeBytes(operateRequestStr.getBytes());
        content.writeBytes(cmdData);
        byte[] contentByte = new byte[content.readableBytes()];
        content.readBytes(contentByte);
        // Only the content is digested. The magic, the digest itself and the length prefix that
        // wrap it are added after the buffer is cleared and rewritten.
        byte[] digest = computeMd5(contentByte);
        content.clear();
        content.writeBytes(ProtocolConstants.MAGIC);
        content.writeBytes(digest);
        content.writeBytes(MiscUtil.uint322BytesLittleEndian(contentByte.length));
        content.writeBytes(contentByte);
        byte[] requestBinary = new byte[content.readableBytes()];
        content.readBytes(requestBinary);

        // The frame goes to the local TCP server on this process's own port rather than the stored
        // host. The stored host values only decide whether sending is attempted.
        ip = "127.0.0.1";
        port = getTcpPort();
        return socketSend(command, flag, packSeq, deviceModel, ip, port, requestBinary);
    }

    /**
     * Sends one frame and reads one reply synchronously, waiting up to 10 s to connect and 20 s
     * per read. It returns either the parsed device reply or a MessageRsp carrying one of the
     * negative codes listed further down.
     */
    private MessageRsp socketSend(long command, long flag, long packSeq, DeviceModel device, String ip, int port, byte[] message) {
        int connectTimeout = 10000;
        int socketTimeout = 20000;
        Socket clientSocket = null;
        OutputStream outToServer = null;
        InputStream inFromServer = null;
        int rspErrorCode = -10;
        MessageRsp rsp = null;
        String mac = device.getDeviceNo();
        try {
            clientSocket = new Socket();
            clientSocket.connect(new InetSocketAddress(ip, port), connectTimeout);
            clientSocket.setSoTimeout(socketTimeout);

            outToServer = clientSocket.getOutputStream();
            outToServer.write(message);
            logger.info("webCommandSocketSend send mac " + mac + " command " + command + " flag " + flag + " packSeq " + packSeq);

            inFromServer = clientSocket.getInputStream();
            byte[] magic = new byte[ProtocolConstants.MAGIC.length];
            // A reply whose leading bytes differ from MAGIC is not parsed further and yields -12.
            inFromServer.readNBytes(magic, 0, magic.length);
            boolean isCompatible = Arrays.equals(magic, ProtocolConstants.MAGIC);
            if (isCompatible) {
                byte[] md5 = new byte[16];
                inFromServer.readNBytes(md5, 0, md5.length);

                byte[] lenByte = new byte[4];
                inFromServer.readNBytes(lenByte, 0, lenByte.length);
                long len = MiscUtil.bytesToUint32LittleEndian(lenByte);

                // The declared length sizes the buffer directly, and the body must hold at least
                // the 16 header bytes read below.
                byte[] content = new byte[(int) len];
                inFromServer.readNBytes(content, 0, content.length);
                String md5Calculated = bytesToMd5Hex(content);
                String md5Received = MiscUtil.bytesToHex(md5);
                // The check recomputes the salted MD5 over the body, the same way writeResponse
                // signs its payload. A mismatch yields -11.
                if (md5Received.equals(md5Calculated)) {
                    Long rspCommand = MiscUtil.bytesToUint32LittleEndian(Arrays.copyOfRange(content, 0, 4));
                    Long rspFlag = MiscUtil.bytesToUint32LittleEndian(Arrays.copyOfRange(content, 4, 8));
                    Long error = MiscUtil.bytesToUint32LittleEndian(Arrays.copyOfRange(content, 8, 12));
                    Long rspPackSeq = MiscUtil.bytesToUint32LittleEndian(Arrays.copyOfRange(content, 12, 16));

                    byte[] rspData = Arrays.copyOfRange(content, 16, content.length);
                    rspErrorCode = error.intValue();
                    // The returned response carries the command, flag and sequence of the request
                    // that was sent. The reply's own values are only logged.
                    rsp = new MessageRsp(mac, command, flag, packSeq, rspData, null, error);

                    logger.info("webCommandSocketSend recv mac " + mac + " command " + rspCommand + " flag " + rspFlag + " error " + error  + " packSeq " + rspPackSeq);
                } else {
                    rspErrorCode = -11;
                    logger.info("webCommandSocketSend recv mac " + mac + " wrong add " + md5Calculated + "!=" + md5Received);
                }

            } else {
                rspErrorCode = -12;
                logger.info("webCommandSocketSend recv mac " + mac + " wrong magic");
            }
        } catch (SocketTimeoutException e) {
            rspErrorCode = -31;
            logger.info("webCommandSocketSend connnect " + ip + " port " + port + " timeout");
            logger.error(e.getMessage(), e);
            // Each timeout or other failure adds one to the route's failure count, and the count
            // is kept across calls.
            device.getDeviceTCPHost().setFailedTimes(device.getDeviceTCPHost().getFailedTimes() + 1);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            rspErrorCode = -32;
            device.getDeviceTCPHost().setFailedTimes(device.getDeviceTCPHost().getFailedTimes() + 1);
        } finally {
            try {
                if (null != outToServer) {
                    outToServer.close();
                }
                if (null != inFromServer) {
                    inFromServer.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Set only when closing fails. If a reply was already parsed, that reply is still
                // returned, because rsp is checked before this code is used.
                rspErrorCode = -13;
            }
        }

        // On the third counted failure, host and port are cleared and saved, so later web commands
        // for this device stop at the -3 check until a new upload records the route again.
        if (device.getDeviceTCPHost().getFailedTimes() > 2) {
            DeviceTCPHostModel host = device.getDeviceTCPHost();
            host.setHost(null);
            host.setPort(null);
            device.saveDeviceTCPHost("failed too many times");
        }

        if (rspErrorCode == -10) {
            logger.info("webCommandSocketSend recv mac " + mac + " wrong exception");
        }

        //rspErrorCode >= 0: error code from the device response
        //rspErrorCode == -2: webCommandSend no TCP connection host
        //rspErrorCode == -3: webCommandSend no socket ip:port
        //rspErrorCode == -4: webCommandSend no socket too old
        //rspErrorCode == -10: initial value, no result
        //rspErrorCode == -11: socket data wrong md5Calculated!=md5Received
        //rspErrorCode == -12: socket data wrong magic
        //rspErrorCode == -13: socket close wrong
        //rspErrorCode == -31: socket connect time out
        //rspErrorCode == -32: socket connect failed
        if (rsp == null) {
            rsp  = new MessageRsp(rspErrorCode);
        }
        return rsp;
    }

    /**
     * The 28 fixed header bytes cover the magic, the 16-byte signature and the 4-byte length,
     * which assumes an 8-byte magic. The payload is four uint32 fields plus the data; with 10 data
     * bytes the payload is 26 and the buffer 54 bytes.
     */
    private ChannelFuture writeResponse(MessageRsp rsp, ChannelHandlerContext ctx) {
        byte[] data = null;
        // An empty data array is treated like null, so no data bytes are signed or written.
        if (rsp.getData() != null && rsp.getData().length > 0) {
            data = rsp.getData();
        }
        int datalen = 0;
        if (data != null) {
            datalen = data.length;
        }
        int payloadLength = 4 + 4 + 4 + 4 + datalen;
        ByteBuffer content = ByteBuffer.allocate(28 + payloadLength);
        content.put(ProtocolConstants.MAGIC);
        // Digesting the four little-endian fields and then the data gives the same MD5 as
        // digesting the payload bytes as written below, which is what socketSend checks on the
        // receiving side.
        content.put(computeSignature(new Long[]{rsp.getCommand(), rsp.getFlag(), rsp.getErrorType(), rsp.getPackSeq()}, data));
        content.put(MiscUtil.uint322BytesLittleEndian(payloadLength));
        content.put(MiscUtil.uint322BytesLittleEndian(rsp.getCommand()));
        content.put(MiscUtil.uint322BytesLittleEndian(rsp.getFlag()));
        content.put(MiscUtil.uint322BytesLittleEndian(rsp.getErrorType()));
        content.put(MiscUtil.uint322BytesLittleEndian(rsp.getPackSeq()));
        if (data != null) {
            content.put(data);
        }

        ChannelFuture future = ctx.writeAndFlush(Unpooled.copiedBuffer(content.array()));
        // The remote address string starts with a slash, which substring(1) removes for the log.
        String ctxName = "ctx " + ctx.channel().remoteAddress().toString().substring(1) + " " + ctx.channel().id().asShortText();
        future.addListener(f -> {
            if (f.isSuccess()) {
                logger.info("rsp success pack " + rsp.getPackSeq() + " flag " + rsp.getFlag() + " command " + rsp.getCommand() + " " + ctxName);
            } else {
                logger.info("rsp fail pack " + rsp.getPackSeq() + " flag " + rsp.getFlag() + " command " + rsp.getCommand() + " " + ctxName + " cause: " + f.cause());
            }
        });
        return future;
    }

    /**
     * The request always passes through prepareDevice first. Command 5000 is relayed to clientCtx
     * when both a device record and a client channel exist. Every other command is an upload
     * handled by the module handler. Unless the relay path is taken, a reply is chosen and written
     * to ctx.
     */
    public MessageRsp processMessage(MessageReq request, ChannelHandlerContext ctx, ChannelHandlerContext clientCtx, Object[] pack) {
        boolean sendRsp = true;
        MessageRsp rsp = null;
        byte[] rspData = null;
        DeviceModel model = prepareDevice(request);
        Long flag = request.getFlag();
        // The reply flag clears the restart bit 2 and bit 0x20 and sets bit 1. For example, a
        // request flag of 0x2A becomes 0x28, then 0x08, then 0x09.
        flag &= ~2L;
        flag &= ~0x00000020L;
        flag |= 1L;

        // When a pack is supplied, its DataCommModel at index 1 is reused, so the upload record
        // continues an existing exchange instead of starting a new one.
        DataCommModel deviceUploadOrigin = pack != null?
                (DataCommModel) pack[1] : new DataCommModel();
        deviceUploadOrigin.setDeviceId(null == model ? null : model.getId());
        deviceUploadOrigin.setDeviceNo(request.getMac());
        if (request.getCommand() == 5000L) {
            //用户发起的设备采集资源进度操作或读取或配置操作
            OperateRequest operateRequest = (OperateRequest) MiscUtil.jsonStr2ClassType(new String(request.getRawData()), OperateRequest.class);
            deviceUploadOrigin.setRequest(operateRequest);
            deviceUploadOrigin.setDataCommSource(operateRequest.getSourceType());
            deviceUploadOrigin.setDataCommType(DataCommModel.DataCommType.REQUEST_UPLOAD);
            OperateContent operateContent = OperateContent.parseOperateLine(operateRequest.getRawString());
            OperateSpec operateSpec = operateContent.getOperateSpec();
            ModuleDefine.ModuleType moduleType = operateSpec.getModuleType();
            deviceUploadOrigin.setRequestTime(Instant.now());
            deviceUploadOrigin.setModuleTypeId(moduleType.getId());
            deviceUploadOrigin.setOperate(operateContent.getOperateSpec().getId());

            if (null != model) {
                // The map lookup by module id is used without a null check, so every device that
                // reaches here is expected to have that module.
                ModuleInfoModel moduleInfo = model.getModuleInfoModelMap().get(moduleType.getId());
                moduleInfo.setRequestTime(Instant.now());
                moduleInfo.setRequestTimes((null == moduleInfo.getRequestTimes() ? 1L : moduleInfo.getRequestTimes() + 1L));
                mongoDBService.save("TCPMessageProcess1", moduleInfo);
            }

            if (null != clientCtx && null != model) {
                sendRsp = false;//ctx are waiting for clientCtx reply, dont send reply to it
                // The relay uses its own sequence from PACK_SEQ_COMMAND_ACROSS, and the key
                // MAC-sequence lets the device's answer be matched to this pending entry.
                Long acrossPackSeq = ModuleDefine.PACK_SEQ_COMMAND_ACROSS.incrementAndGet();
                String key = request.getMac() + "-" + acrossPackSeq;
                rsp = new MessageRsp(request.getMac(), 100002L, flag, acrossPackSeq, request.getData(), request, 0L);//send request to clientCtx device
                CompletableFuture<Object[]> futureObjs = new CompletableFuture<>();//wait for clientCtx reply for 10 seconds then timeout
                pack = new Object[3];
                pack[0] = futureObjs;
                pack[1] = deviceUploadOrigin;
                deviceUploadOrigin.setDeviceRequestPack(acrossPackSeq);
                // Registered before the write, so an answer arriving immediately can find the
                // entry.
                PendingRequests.put(key, pack);
                writeResponse(rsp, clientCtx);
                // If nothing completes the future within 10 seconds, it fails with a
                // TimeoutException and only the exceptional branch runs.
                CompletableFuture<Object[]> future = futureObjs.orTimeout(10, TimeUnit.SECONDS);
                future.thenAccept(rspObjs -> {
                    // The reply to ctx uses command 6000 and echoes the original flag and
                    // sequence, so the waiting caller can match it to its request.
                    DataCommModel deviceUploadResponse = (DataCommModel) PendingRequests.get(key)[1];
                    PendingRequests.remove(key);
                    moduleType.getHandler().postPreprocess(deviceUploadResponse);
                    String deviceUploadRespText = MiscUtil.jsonObject2String(deviceUploadResponse);
                    MessageRsp rspResponse = new MessageRsp(request.getMac(), 6000L, request.getFlag(), request.getPackSeq(), deviceUploadRespText.getBytes(), request, 0L);// deviceUploadResponse
                    writeResponse(rspResponse, ctx);
                }).exceptionally(ex -> {
                    clientCtx.close();// remove current shared socket
                    DataCommModel deviceUploadResponse = (DataCommModel) PendingRequests.get(key)[1];
                    deviceUploadResponse.setUploadTime(Instant.now());
                    PendingRequests.remove(key);
                    deviceUploadResponse.setInfo(ex.getMessage());
                    deviceUploadResponse.setDataCommType(DataCommModel.DataCommType.REQUEST_UPLOAD);
                    if (ex.getCause() instanceof TimeoutException) {
                        deviceUploadResponse.setErrorType(DataCommModel.DataCommErrorType.DEVICE_REQUEST_TIMEOUT);
                        mongoDBService.save("TCPMessageProcess2", deviceUploadResponse);

                        String deviceUploadRespText = MiscUtil.jsonObject2String(deviceUploadResponse);
                        MessageRsp rspResponse = new MessageRsp(request.getMac(), 6000L, request.getFlag(), request.getPackSeq(), deviceUploadRespText.getBytes(), request, -21L);// deviceUploadResponse[0]
                        writeResponse(rspResponse, ctx);
                    } else {
                        deviceUploadResponse.setErrorType(DataCommModel.DataCommErrorType.DEVICE_EXCEPTION);
                        mongoDBService.save("TCPMessageProcess3", deviceUploadResponse);

                        String deviceUploadRespText = MiscUtil.jsonObject2String(deviceUploadResponse);
                        MessageRsp rspResponse = new MessageRsp(request.getMac(), 6000L, request.getFlag(), request.getPackSeq(), deviceUploadRespText.getBytes(), request, -22L);// deviceUploadResponse[0]
                        writeResponse(rspResponse, ctx);
                    }
                    PendingRequests.removeChannel(clientCtx);
                    return null;
                });
            } else {
                // Without a device record or an online channel the request is answered at once
                // with -23. The stored error tells a missing device apart from one that is
                // offline.
                rsp = new MessageRsp(request.getMac(), 6000L, request.getFlag(), request.getPackSeq(), "no device".getBytes(), request, -23L);//deviceUploadIgnored
                if (model == null) {
                    deviceUploadOrigin.setErrorType(DataCommModel.DataCommErrorType.DEVICE_NOT_EXIST);
                } else {
                    deviceUploadOrigin.setErrorType(DataCommModel.DataCommErrorType.DEVICE_NOT_ONLINE);
                }
                deviceUploadOrigin.setUploadTime(Instant.now());
                mongoDBService.save("TCPMessageProcess3", deviceUploadOrigin);
            }
        } else {
            ModuleDefine.ModuleType moduleType = null;
            if (request.getCommand() == 3L) {
                //设备定时或手动采集资源进度的数据
                byte[] operateByte = Arrays.copyOfRange(request.getData(), 0, 4);
                long operate = MiscUtil.bytesToUint32LittleEndian(operateByte);
                OperateSpec operateSpec = OperateSpec.fromId((int)operate);
                moduleType = operateSpec.getModuleType();

                deviceUploadOrigin.setOperate(operateSpec.getId());
                request.setOperate(operate);
                request.setData(Arrays.copyOfRange(request.getData(), 4, request.getData().length));
            } else {
                moduleType = ModuleDefine.ModuleType.fromCommand(request.getCommand());
            }
            deviceUploadOrigin.setUploadTime(Instant.now());
            deviceUploadOrigin.setModuleTypeId(moduleType.getId());
            deviceUploadOrigin.setCommand(request.getCommand());
            deviceUploadOrigin.setDeviceUploadPack(request.getPackSeq());

            ModuleHandler moduleHandler = moduleType.getHandler();
            logger.info("read pack " + request.getPackSeq() + " flag " + request.getFlag() + " command " + request.getCommand() + " operate " + request.getOperate() + " ctx " +
                        ctx.channel().remoteAddress().toString().substring(1) + " " + ctx.channel().id().asShortText());
            // The handler returns optional reply bytes, which are wrapped and sent back below.
            rspData = moduleHandler.recvUpload(model, request, deviceUploadOrigin);

            ModuleInfoModel moduleInfo = model.getModuleInfoModelMap().get(moduleType.getId());
            moduleInfo.setUploadTime(Instant.now());
            moduleInfo.setUploadTimes((null == moduleInfo.getUploadTimes() ? 1L : moduleInfo.getUploadTimes() + 1L));
            mongoDBService.save("TCPMessageProcess2", moduleInfo);

            mongoDBService.save("TCPMessageProcess", model);
            // Uploads that carry no source were started by the device itself.
            if (deviceUploadOrigin.getDataCommSource() == null) {
                deviceUploadOrigin.setDataCommSource(DataCommModel.DataCommSource.DEVICE_AUTO);
            }
            mongoDBService.save("TCPMessageProcess1", deviceUploadOrigin);
            // Runs after the upload record is saved, and the record passed on is the same object
            // that was saved.
            forwardToApi(model, deviceUploadOrigin, moduleType);
        }

        if (sendRsp && ctx != null) {
            if (rspData != null) {
                // The handler reply becomes a segment made of a 4-byte length counting the type
                // byte, the type byte 1 and the data. For example, 3 data bytes become 4, 1 and
                // the 3 bytes, 8 bytes in all.
                ByteBuffer content = ByteBuffer.allocate(4 + 1 + rspData.length);
                content.put(MiscUtil.uint322BytesLittleEndian(rspData.length + 1));
                content.put((byte)1);// 1 ModuleRequestOK
                content.put(rspData);
                rspData = content.array();
            }

            // Reply priority is: no license (error 2), frozen (3), expired licenses (5 plus the
            // count), pending config, OTA, then a plain reply. Only the no-license check replaces
            // a reply that was already chosen.
            if (null != model && model.getDeviceStatus() == DeviceModel.DeviceStatus.NOLICENSE) { //no license
                rsp = new MessageRsp(request.getMac(), 100004L, flag, request.getPackSeq(), rspData, request, 2L);//deviceNolicense[1]rspData
            }

            if (null == rsp && model.getDeviceStatus() == DeviceModel.DeviceStatus.FREEZED) { //freezed by license
                rsp = new MessageRsp(request.getMac(), 100004L, flag, request.getPackSeq(), rspData, request, 3L);//deviceLicenseFreezed[2]rspData
            }

            LicenseManager lcsMgr = LicenseManager.getInstance((MongoDBService) null);
            int numLicenseExpired = lcsMgr.getExpiredCount();
            if (null == rsp && numLicenseExpired > 0) { //exceed max number
                // For example, 2 expired licenses give error 7.
                rsp = new MessageRsp(request.getMac(), 100004L, flag, request.getPackSeq(), rspData, request, 5L + numLicenseExpired);//deviceLicensePendingFreezed[error code 6-n] rspData
            }

            // Configuration is appended as a second segment with type 2 after any handler segment.
            // With an 8-byte handler segment and 5 config bytes, the message is 4 + 1 + 5 + 8 = 18
            // bytes.
            if (null == rsp) {
                byte[] rspConfigData = DeviceConfigElement.rspConfig(model.getDeviceConfig());
                if (null != rspConfigData) {
                    int msgLen = 4 + 1 + rspConfigData.length;
                    if (rspData != null) {
                        msgLen += rspData.length;
                    }

                    ByteBuffer content = ByteBuffer.allocate(msgLen);
                    if (rspData != null) {
                        content.put(rspData);
                    }
                    content.put(MiscUtil.uint322BytesLittleEndian(rspConfigData.length + 1));
                    content.put((byte)2);// 2 ModuleDeviceConfig
                    content.put(rspConfigData);
                    rspData = content.array();
                    rsp = new MessageRsp(request.getMac(), 100001L, flag, request.getPackSeq(), rspData, request, 0L);//deviceUploadReplyConfig [error code 0] rspData
                }
            }

            // The OTA check is consulted only when no earlier reply applies, and only a non-null
            // result matters here.
            if (rsp == null && projectBuildService.OTACheck(model) != null) {
                rsp = new MessageRsp(request.getMac(), 100003L, flag, request.getPackSeq(), rspData, request, 0L);//deviceUploadReplyOTA [error code 0] rspData
            }

            if (rsp == null) {
                rsp = new MessageRsp(request.getMac(), 100000L, flag, request.getPackSeq(), rspData, request, 0L);//deviceUploadReplyRspData
            }
            writeResponse(rsp, ctx);
        }

        // On the relay path this is the 100002 request sent to the device, not a reply to ctx.
        return rsp;
    }


    /**
     * Forwarding needs forwarding enabled on the device, forwarding allowed on the upload's module
     * and an API key for the device's owner. postPreprocess runs once before both targets, and
     * mail is sent only when the key's email status is 2.
     */
    private void forwardToApi(DeviceModel device, DataCommModel deviceUpload, ModuleDefine.ModuleType moduleType) {
        if (deviceUpload != null && device.getForwardStatus() != null && device.getForwardStatus()) {
            ModuleInfoModel moduleInfo = device.getModuleInfoModelMap().get(moduleType.getId());
            if (moduleInfo.getAllowForward() != null && moduleInfo.getAllowForward()) {
                ApiKeyModel apiKey =  mongoDBService.findOneByField("userId", device.getUserId(), ApiKeyModel.class);
                if (null != apiKey) {
                    moduleType.getHandler().postPreprocess(deviceUpload);
                    if (apiKey.getAllowForward() != null && apiKey.getAllowForward()) {
                        webClientService.postMap(device.getId(), device.getDeviceNo(), apiKey, moduleType, false, "content", deviceUpload);
                    }
                    if (apiKey.getForwardEmailStatus() != null && apiKey.getForwardEmailStatus() == 2) {
                        emailService.emailRuleTrigger(device.getId(), device.getDeviceNo(), apiKey, moduleType, "content", deviceUpload);
                    }
                }
            }
        }
    }


    /**
     * Places this processor in TcpServer's static slot so the server can route decoded frames
     * here.
     */
    public static void registerProcessor(TcpMessageProcessor tcpMessageProcessor) {
        TcpServer.setProcessor(tcpMessageProcessor);
    }

    /**
     * Returns a 16-byte MD5 over each field as a little-endian uint32, then the data if it is not
     * empty, then the salt. It returns null if the digest cannot be created.
     */
    public static byte[] computeSignature(Long[] fields, byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (null != fields) {
                for (int i = 0; i < fields.length; i++) {
                    byte[] b =  MiscUtil.uint322BytesLittleEndian(fields[i]);
                    md.update(b);
                }
            }
            if (data != null && data.length > 0) {
                md.update(data);
            }
            md.update(SALT.getBytes());
            return md.digest();
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * The salted digest of a whole content block, used for outgoing web command frames.
     */
    public static byte[] computeMd5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            md.update(SALT.getBytes());
            return md.digest();
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * The salt is appended to the string before hashing, giving a 32-character lowercase hex
     * result.
     */
    public static String md5Hex(String str) {
        String digest = DigestUtils.md5DigestAsHex((str + SALT).getBytes());
        return digest.toLowerCase();
    }

    /**
     * Produces the same salted digest as computeMd5 but as 32 lowercase hex characters, the form
     * socketSend compares.
     */
    public static String bytesToMd5Hex(byte[] data) {
        char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            md.update(SALT.getBytes());
            byte[] b = md.digest();
            int j=b.length;
            char str[]=new char[j*2];
            int k=0;
            for (int i = 0; i < j; i++) {
                byte byte0 = b[i];
                // The byte is sign-extended before the shift, and the mask keeps only the high
                // nibble. For example, 0xA5 (-91) becomes 0xFFFFFFA5, which shifts to 0x0FFFFFFA
                // and masks to 0xA, so the digits written are a and 5.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str).toLowerCase();
        }
        catch (Exception e){
        }
        return null;
    }

}
