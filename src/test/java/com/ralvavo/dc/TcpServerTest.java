/*
 * Runs the whole server in-process against an in-memory MongoDB and drives it over TCP: each
 * Device writes checksummed frames and parses replies, and the tests assert on reply fields and on
 * the documents the server writes. Shared state is the static MongoTemplate and the system
 * properties, which tests that change them restore in finally blocks. The later tests play the web
 * side through a separate TcpMessageProcessor while a Device answers on its socket.
 */
package com.ralvavo.dc;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralvavo.dc.dao.DataCommModel;
import com.ralvavo.dc.dao.DeviceModel;
import com.ralvavo.dc.net.ProtocolConstants;
import com.ralvavo.dc.net.TcpMessageProcessor;
import com.ralvavo.dc.pojo.MessageRsp;
import com.ralvavo.dc.service.ConfigProperties;
import com.ralvavo.dc.service.MiscUtil;
import com.ralvavo.dc.service.MongoDBService;
import com.ralvavo.dc.service.module.OperateRequest;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

// the server as DcApplication starts it, on mongo-java-server; each device is a socket that writes frames
class TcpServerTest {

    /**
     * Initialized once for the class, so the server starts before any test and all tests share one
     * database and port.
     */
    static final MongoTemplate db = start();
    /**
     * Worked sample: 0x6666 = 26214 gives -45 + 175 * 26214 / 65535 = 25.0 C, and bytes 3 and 4,
     * 0x8000 = 32768, give 100 * 32768 / 65535 = 50.00076 %RH.
     */
    static final byte[] SHT30 = {0x66, 0x66, 0, (byte) 0x80, 0, 0};
    static final byte[] CMD = {9, 8, 7};

    /**
     * packSeq is read unsigned, so values above 0x7FFFFFFF stay positive.
     */
    record Reply(long command, long error, long packSeq, byte[] data) {
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is released and returned for the server
     * to bind later.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Mongo is bound first so its port can go into the URI, and every property is set before
     * DcApplication.start; Device connects on the same dc.tcp.port value. Failures are rethrown
     * unchecked and fail class initialization.
     */
    static MongoTemplate start() {
        try {
            MongoServer mongo = new MongoServer(new MemoryBackend());
            System.setProperty("dc.mongodb.uri", "mongodb://127.0.0.1:" + mongo.bind().getPort());
            System.setProperty("dc.tcp.port", "" + freePort());
            System.setProperty("dc.smtp.port", "" + freePort());
            DcApplication.start();
            return MongoDBService.getInstance().getMongoTemplate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Document find(String collection, String field, Object value) {
        return db.findOne(query(where(field).is(value)), Document.class, collection);
    }

    /**
     * Each dotted key is read as a path into embedded documents and the results are joined with
     * spaces, a missing field showing as null, so one assertEquals checks several fields.
     */
    static String values(Document document, String... keys) {
        return Arrays.stream(keys).map(key -> "" + document.getEmbedded(List.of(key.split("\\.")), Object.class)).collect(Collectors.joining(" "));
    }

    static Document device(String mac) {
        return find("deviceModel", "deviceNo", mac);
    }

    static void set(String collection, Query query, String field, Object value) {
        db.updateMulti(query, Update.update(field, value), collection);
    }

    static void setDevice(String mac, String field, Object value) {
        set("deviceModel", query(where("deviceNo").is(mac)), field, value);
    }

    /**
     * One simulated device: a TCP connection to the server plus the MAC sent in every frame.
     */
    static class Device implements AutoCloseable {
        final Socket socket;
        final String mac;

        Device(String mac) throws IOException {
            socket = new Socket("127.0.0.1", Integer.getInteger("dc.tcp.port"));
            // The 20 s read timeout turns a missing reply into an exception instead of a hung
            // test.
            socket.setSoTimeout(20000);
            this.mac = mac;
        }

        /**
         * Content holds 1, 7 (stored as the firmware version), command, flag, packSeq, MAC bytes,
         * 8 and the 8-byte IP text, status, a zero int and data; 73 = 28 + 45, so 8 magic bytes,
         * the content's MD5 and its 4-byte length precede it, the layout read parses.
         */
        byte[] frame(long command, long flag, long packSeq, long status, byte[] data) {
            ByteBuffer content = ByteBuffer.allocate(45 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(7).putInt((int) command)
                    .putInt((int) flag).putInt((int) packSeq).put(MiscUtil.hexToBytes(mac)).put((byte) 8).put("10.0.0.7".getBytes()).putInt((int) status).putInt(0).put(data);
            return ByteBuffer.allocate(73 + data.length).order(ByteOrder.LITTLE_ENDIAN).put(ProtocolConstants.MAGIC)
                    .put(TcpMessageProcessor.computeMd5(content.array())).putInt(content.capacity()).put(content.array()).array();
        }

        Reply upload(long command, long flag, long packSeq, long status, byte[] data) throws IOException {
            socket.getOutputStream().write(frame(command, flag, packSeq, status, data));
            return read();
        }

        /**
         * Plain SHT30 upload: command 1001, no flags, status 20, which ends up as the signal value
         * csqCurrent.
         */
        Reply upload(long packSeq) throws IOException {
            return upload(1001, 0, packSeq, 20, SHT30);
        }

        /**
         * Reads the 28-byte header, then as many content bytes as its last four give, failing if
         * the MD5 in header bytes 8 to 23 differs; command, error and packSeq sit at content
         * offsets 0, 8 and 12, data from 16.
         */
        Reply read() throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[28];
            in.readFully(head);
            byte[] content = new byte[ByteBuffer.wrap(head, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(content);
            assertArrayEquals(TcpMessageProcessor.computeMd5(content), Arrays.copyOfRange(head, 8, 24));
            ByteBuffer buffer = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
            return new Reply(buffer.getInt(), buffer.getInt(8), Integer.toUnsignedLong(buffer.getInt(12)), Arrays.copyOfRange(content, 16, content.length));
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    @Test
    void uploadCreatesThenUpdatesTheDevice() throws Exception {
        try (Device device = new Device("a1b2c3d4e5f6")) {
            Reply reply = device.upload(11);
            // Reply data ends in the module type id as four little-endian bytes: 1 here for SHT30,
            // 2 below for TM7705.
            assertEquals("100000 11 [5, 0, 0, 0, 1, 1, 0, 0, 0]", reply.command() + " " + reply.packSeq() + " " + Arrays.toString(reply.data()));
            Document model = device(device.mac);
            assertEquals(find("userModel", "username", "admin").get("_id").toString(), model.get("userId"));
            // Status 20 sets current, lowest and highest signal alike; version 7 and the IP come
            // from the frame.
            assertEquals("20 20 20 1 SENSOR_BOX 7 10.0.0.7 " + System.getProperty("dc.tcp.port"), values(model, "csqCurrent", "csqLow", "csqMax",
                    "timesUpload", "deviceType", "deviceFirmWareVersion", "clientIp", "deviceTCPHost.port"));
            Query modules = query(where("deviceId").is(model.get("_id").toString()));
            // Decoded with the SHT30 formula and stored as a DEVICE_AUTO record.
            assertEquals("DEVICE_AUTO 25.0 50.000762951094835", values(db.findOne(modules, Document.class, "dataCommModel"), "dataCommSource",
                    "values.temperature C", "values.humidity %RH"));

            // Here the first data int, 2, selects TM7705 for command 3; status 25 raises the
            // highest signal and keeps the lowest.
            assertArrayEquals(new byte[]{5, 0, 0, 0, 1, 2, 0, 0, 0}, device.upload(3, 0, 12, 25, new byte[]{2, 0, 0, 0, (byte) 0x80, 0, 0, 0}).data());
            assertEquals("25 20 25 2", values(device(device.mac), "csqCurrent", "csqLow", "csqMax", "timesUpload"));
            // One module info document per module type, each counting one upload.
            assertEquals("[1 1, 2 1]", db.find(modules, Document.class, "moduleInfoModel").stream().map(module -> values(module, "moduleTypeId", "uploadTimes")).toList().toString());
            // 0x8000 = 32768 gives 2.5 * 32768 / 65536 = 1.25 V on channel 1; zero bytes give 0.0
            // on channel 2.
            assertEquals("1.25 0.0", values(find("dataCommModel", "operate", 2), "values.channel1 V", "values.channel2 V"));
        }
    }

    @Test
    void restartStoresLockInfoAndAliveFlagsStorePackSeq() throws Exception {
        try (Device device = new Device("a1b2c3d4e5f7")) {
            // Flag 8 stores this packSeq, 5, as alivePackSeqDevice.
            device.upload(1001, 8, 5, 20, SHT30);
            assertEquals(5L, device(device.mac).get("alivePackSeqDevice"));
            // Flags 2 and 4 with status 3 << 8 | 20: the second status byte, 3, becomes
            // timesRestart, packSeq 6 moves to alivePackSeqTCP and alivePackSeqDevice returns to
            // 0.
            device.upload(1001, 2 | 4, 6, 3 << 8 | 20, SHT30);
            Document model = device(device.mac);
            assertEquals("3 0 6", values(model, "timesRestart", "alivePackSeqDevice", "alivePackSeqTCP"));
            Document lockInfo = find("lockInfoModel", "_id", model.get("_id"));
            assertEquals("3 0 0 " + model.get("restartTime"), values(lockInfo, "restartTimes", "sht30Status", "tm7705Status", "updateTime"));
        }
    }

    @Test
    void frameWithWrongMd5IsDropped() throws Exception {
        try (Device device = new Device("a1b2c3d4e5f8")) {
            byte[] frame = device.frame(1001, 0, 1, 20, SHT30);
            // Changing the last content byte leaves the header MD5 stale.
            frame[frame.length - 1]++;
            device.socket.setSoTimeout(1500);
            device.socket.getOutputStream().write(frame);
            // No reply and no device record, so the 1.5 s read times out.
            assertThrows(SocketTimeoutException.class, device::read);
            assertNull(device(device.mac));
        }
    }

    @Test
    void pendingConfigFollowsTheModuleReply() throws Exception {
        try (Device device = new Device("b1b2c3d4e5f1")) {
            device.upload(1);
            setDevice(device.mac, "deviceConfig", List.of(new Document("key", 3).append("value", 60)));
            Reply reply = device.upload(2);
            // With config pending the reply becomes 100001 and appends 9, 0, 0, 0, then 2, key 3
            // and value 60 as little-endian ints.
            assertEquals(100001, reply.command());
            assertArrayEquals(new byte[]{5, 0, 0, 0, 1, 1, 0, 0, 0, 9, 0, 0, 0, 2, 3, 0, 0, 0, 60, 0, 0, 0}, reply.data());
        }
    }

    @Test
    void otaOnlyForANewerBuildOfTheDeviceType() throws Exception {
        try (Device device = new Device("b1b2c3d4e5f2")) {
            // A build at the device's own version 7 leaves the reply plain; only the newer version
            // 8 turns it into 100003.
            db.insert(new Document("deviceType", "SENSOR_BOX").append("firmwareVersion", 7), "projectBuild");
            assertEquals(100000, device.upload(1).command());
            db.insert(new Document("deviceType", "SENSOR_BOX").append("firmwareVersion", 8), "projectBuild");
            assertEquals(100003, device.upload(2).command());
        } finally {
            db.remove(new Query(), "projectBuild");
        }
    }

    @Test
    void licenceStateComesFirst() throws Exception {
        try (Device device = new Device("b1b2c3d4e5f3")) {
            device.upload(1);
            // Under NOLICENSE the test expects command 100004, then error 2; under FREEZED error
            // 3; all four uploads still count in timesUpload.
            setDevice(device.mac, "deviceStatus", "NOLICENSE");
            assertEquals(List.of(100004L, 2L), List.of(device.upload(2).command(), device.upload(3).error()));
            setDevice(device.mac, "deviceStatus", "FREEZED");
            assertEquals(3, device.upload(4).error());
            assertEquals(4L, device(device.mac).get("timesUpload"));

            setDevice(device.mac, "deviceStatus", "ENABLED");
            // With two of three licences already expired, the test expects error 5 + 2.
            for (long offset : new long[]{-5000, -9000, 86400000}) {
                db.insert(new Document("expireTime", Date.from(Instant.now().plusMillis(offset))), "license");
            }
            assertEquals(5 + 2, device.upload(5).error());
        } finally {
            db.remove(new Query(), "license");
        }
    }

    // the switches of the device, its SHT30 module and its owner's API key on
    static void switchForwardOn(Device device, int port) throws Exception {
        // Uploads first so the device and module info records exist before the switches are set.
        device.upload(1);
        Document model = device(device.mac);
        setDevice(device.mac, "forwardStatus", true);
        set("moduleInfoModel", query(where("deviceId").is(model.get("_id").toString()).and("moduleTypeId").is(1)), "allowForward", true);
        db.remove(new Query(), "apiKeyModel");
        db.insert(new Document("userId", model.get("userId")).append("allowForward", true).append("forwardUrl", "http://127.0.0.1:" + port + "/hook")
                .append("forwardEmailStatus", 2).append("forwardEmail", "owner@localhost"), "apiKeyModel");
    }

    @Test
    void uploadIsPostedAndMailedWhileSwitchedOn() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Queues each POST body for the test to poll and answers 200 with no body.
        receiver.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        GreenMail mail = new GreenMail(new ServerSetup(Integer.getInteger("dc.smtp.port"), "127.0.0.1", "smtp"));
        try (Device device = new Device("c1b2c3d4e5f1")) {
            // Nothing listens on this forward port, yet the upload still gets the normal reply.
            switchForwardOn(device, freePort());
            assertEquals(100000, device.upload(2).command());
            switchForwardOn(device, receiver.getAddress().getPort());
            // GreenMail listens on dc.smtp.port from here on; the earlier upload ran with nothing
            // there.
            mail.start();
            device.upload(2);
            String post = posts.poll(5, TimeUnit.SECONDS);
            // JSON with device id, MAC, module type and the postPreprocess text, readings ordered
            // by name.
            assertTrue(post.matches("\\{\"deviceId\":\"\\w+\",\"deviceNo\":\"c1b2c3d4e5f1\",\"moduleType\":\"SHT30\",\"content\":\\{.*\"humidity %RH 50.00, temperature C 25.00\".*"));
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals(post, GreenMailUtil.getBody(mail.getReceivedMessages()[0]).trim());

            set("apiKeyModel", new Query(), "forwardEmailStatus", 1);
            set("moduleInfoModel", new Query(), "allowForward", false);
            // With email status 1 and forwarding off on every module, the upload sends neither a
            // POST nor another mail.
            device.upload(3);
            assertNull(posts.poll(1, TimeUnit.SECONDS));
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            receiver.stop(0);
            mail.stop();
        }
    }

    // the web side: loads the device and sends it a command through the server
    static TcpMessageProcessor caller() {
        return new TcpMessageProcessor(new ConfigProperties(), MongoDBService.getInstance(), null, null, null, null);
    }

    static MessageRsp send(DeviceModel model) {
        // Command 5000, the value isAcrossCommand accepts, sends CMD to the device for a WEB
        // request of SHT30_READ.
        return caller().webCommandSend(5000, 0, model, CMD, new OperateRequest(DataCommModel.DataCommSource.WEB, "SHT30_READ"));
    }

    static DeviceModel load(String mac) {
        return MongoDBService.getInstance().findOneByField("deviceNo", mac, DeviceModel.class);
    }

    /**
     * The upload puts the device online first; the send runs on another thread because it waits
     * until the device answers or times out.
     */
    static CompletableFuture<MessageRsp> sendAsync(Device device) throws Exception {
        device.upload(1);
        DeviceModel model = load(device.mac);
        return CompletableFuture.supplyAsync(() -> send(model));
    }

    @Test
    void onlineDeviceAnswersEachCommand() throws Exception {
        try (Device device = new Device("d1b2c3d4e5f1")) {
            long packSeq = 0;
            for (long times = 1; times <= 2; times++) {
                CompletableFuture<MessageRsp> rsp = sendAsync(device);
                // The device gets the command as 100002 with CMD as data and a packSeq above
                // 0xE0000000.
                Reply command = device.read();
                assertEquals(100002, command.command());
                assertArrayEquals(CMD, command.data());
                assertTrue(command.packSeq() > 0xE0000000L);
                // Echoing that packSeq with module type id 1 and the SHT30 bytes completes the
                // pending send.
                device.upload(3, 0, command.packSeq(), 20, new byte[]{1, 0, 0, 0, 0x66, 0x66, 0, (byte) 0x80, 0, 0});
                String answer = new String(rsp.get(15, TimeUnit.SECONDS).getData());
                assertNotEquals(packSeq, packSeq = rsp.get().getPackSeq());
                assertTrue(answer.matches(".*\"WEB\",.*\"rawString\":\"SHT30_READ\".*\"moduleTypeId\":1,\"operate\":1,.*\"humidity %RH\":50.0.*"));
                String deviceId = device(device.mac).get("_id").toString();
                // requestTimes counts web requests per module: 1, then 2.
                assertEquals(times, db.findOne(query(where("deviceId").is(deviceId).and("moduleTypeId").is(1)), Document.class, "moduleInfoModel").get("requestTimes"));
                assertEquals("WEB", find("dataCommModel", "deviceRequestPack", command.packSeq()).get("dataCommSource"));
            }
        }
    }

    @Test
    void closedDeviceIsNotOnline() throws Exception {
        Device device = new Device("d1b2c3d4e5f2");
        device.upload(1);
        // The short sleep lets the server drop the closed connection before the send.
        device.close();
        Thread.sleep(300);
        DeviceModel model = load(device.mac);
        MessageRsp rsp = send(model);
        // Offline device gives -23 and a DEVICE_NOT_ONLINE record; an unknown MAC gives the same
        // code with DEVICE_NOT_EXIST.
        assertEquals("-23 no device", (int) rsp.getErrorType() + " " + new String(rsp.getData()));
        assertEquals(device.mac, find("dataCommModel", "errorType", "DEVICE_NOT_ONLINE").get("deviceNo"));
        model.setDeviceNo("d1b2c3d4e5f9");
        assertEquals(-23, (int) send(model).getErrorType());
        assertNotNull(find("dataCommModel", "errorType", "DEVICE_NOT_EXIST"));
    }

    @Test
    void silentDeviceTimesOutAndIsClosed() throws Exception {
        try (Device device = new Device("d1b2c3d4e5f3")) {
            CompletableFuture<MessageRsp> rsp = sendAsync(device);
            // The device never answers, so the send ends with -21 and the server closes the
            // socket, making the next read hit end of stream.
            assertEquals(100002, device.read().command());
            assertEquals(-21, (int) rsp.get(15, TimeUnit.SECONDS).getErrorType());
            assertThrows(EOFException.class, device::read);
            assertEquals(device.mac, find("dataCommModel", "errorType", "DEVICE_REQUEST_TIMEOUT").get("deviceNo"));
        }
    }

    @Test
    void hostIsCheckedBeforeSending() throws Exception {
        String port = System.getProperty("dc.tcp.port");
        try (Device device = new Device("d1b2c3d4e5f4")) {
            device.upload(1);
            // With the host cleared the send fails with -2; the next upload still gets the normal
            // reply.
            caller().clearDeviceTcpHost(device.mac);
            assertEquals(-2, send(load(device.mac)).getErrorType());
            assertEquals(100000, device.upload(2).command());

            // A host time 7 hours old is rejected with -4 while dc.env.production is set.
            setDevice(device.mac, "deviceTCPHost.time", Date.from(Instant.now().minusSeconds(7 * 3600)));
            System.setProperty("dc.env.production", "1");
            assertEquals(-4, send(load(device.mac)).getErrorType());
            System.clearProperty("dc.env.production");

            ServerSocket server = new ServerSocket(0);
            // The Device keeps its existing connection, while the send connects to this test-owned
            // port.
            System.setProperty("dc.tcp.port", "" + server.getLocalPort());
            CompletableFuture<MessageRsp> rsp = sendAsync(device);
            OutputStream out = server.accept().getOutputStream();
            // 30 bytes, a pause, then the rest: the header and two content bytes arrive early, and
            // the send still ends with 0.
            byte[] reply = device.frame(0, 0, 1, 0, CMD);
            out.write(reply, 0, 30);
            Thread.sleep(300);
            out.write(reply, 30, reply.length - 30);
            assertEquals(0, rsp.get(15, TimeUnit.SECONDS).getErrorType());
            server.close();
            DeviceModel model = load(device.mac);
            // With that socket closed the same model fails with -32 each time; a freshly loaded
            // one fails with -3.
            for (int i = 0; i < 3; i++) {
                assertEquals(-32, send(model).getErrorType());
            }
            assertEquals(-3, send(load(device.mac)).getErrorType());
        } finally {
            System.setProperty("dc.tcp.port", port);
            System.clearProperty("dc.env.production");
        }
    }
}
