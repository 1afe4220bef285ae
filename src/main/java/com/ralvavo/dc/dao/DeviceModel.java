/*
 * Persisted device record holding identity, status, signal and counter statistics, its TCP host
 * entry and its configuration list. It also carries two unpersisted companions: a lock-info object
 * and a lazily loaded map of module records. Every helper that writes or reads MongoDB goes
 * through MongoDBService.getInstance(), so a MongoDBService must be constructed before any of them
 * is called. saveDeviceTCPHost writes back only the TCP host field, while saveLockInfoModel stores
 * the lock-info object as a document of its own.
 */
package com.ralvavo.dc.dao;

import com.ralvavo.dc.pojo.DeviceConfigElement;
import com.ralvavo.dc.service.MongoDBService;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

public class DeviceModel {

    private static final Logger logger = LoggerFactory.getLogger(DeviceModel.class);

    /**
     * Each type carries a numeric id, and getById maps such a number back to its type.
     */
    public enum DeviceType {
        SENSOR_BOX(1);

        private final int id;

        DeviceType(int id) {
            this.id = id;
        }

        /**
         * Scans every constant in turn and returns null when none has the id. For example,
         * getById(1) gives SENSOR_BOX and getById(2) gives null, so callers must check the result.
         */
        public static DeviceType getById(int id) {
            for (DeviceType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum DeviceStatus {
        ENABLED, NOLICENSE, FREEZED
    }

    private String id;
    private String deviceNo;
    private String userId;
    private DeviceType deviceType;
    private Long deviceFirmWareVersion;
    private DeviceStatus deviceStatus;
    private String clientIp;
    private Boolean forwardStatus;
    private Instant createTime;
    private Instant uploadTime;
    private Instant restartTime;
    private Instant acrossCommandTime;
    private Long acrossCommandTimes;
    /**
     * These signal values and the counters below are boxed Longs that stay null until first set,
     * so any code that increments or compares them must handle null.
     */
    private Long csqCurrent;
    private Long csqLow;
    private Long csqMax;
    private Long timesUpload;
    private Long timesReconn;
    private Long timesRestart;
    private Long runSeconds;
    private Long alivePackSeqDevice;
    private Long alivePackSeqTCP;
    private Long aliveRunSeconds;
    private Long aliveTimesReconn;
    private Long aliveTimesMeta;
    private DeviceTCPHostModel deviceTCPHost;
    private List<DeviceConfigElement> deviceConfig;
    @Transient
    private LockInfoModel lockInfoModel = new LockInfoModel();
    /**
     * Also not stored, and null until getModuleInfoModelMap first loads it.
     */
    @Transient
    private Map<Integer, ModuleInfoModel> moduleInfoModelMap;

    public String getId() {
        return id;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public Long getDeviceFirmWareVersion() {
        return deviceFirmWareVersion;
    }

    public void setDeviceFirmWareVersion(Long deviceFirmWareVersion) {
        this.deviceFirmWareVersion = deviceFirmWareVersion;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public Boolean getForwardStatus() {
        return forwardStatus;
    }

    public void setForwardStatus(Boolean forwardStatus) {
        this.forwardStatus = forwardStatus;
    }

    public void setCreateTime(Instant createTime) {
        this.createTime = createTime;
    }

    public void setUploadTime(Instant uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setRestartTime(Instant restartTime) {
        this.restartTime = restartTime;
    }

    public void setAcrossCommandTime(Instant acrossCommandTime) {
        this.acrossCommandTime = acrossCommandTime;
    }

    public Long getAcrossCommandTimes() {
        return acrossCommandTimes;
    }

    public void setAcrossCommandTimes(Long acrossCommandTimes) {
        this.acrossCommandTimes = acrossCommandTimes;
    }

    public void setCsqCurrent(Long csqCurrent) {
        this.csqCurrent = csqCurrent;
    }

    public Long getCsqLow() {
        return csqLow;
    }

    public void setCsqLow(Long csqLow) {
        this.csqLow = csqLow;
    }

    public Long getCsqMax() {
        return csqMax;
    }

    public void setCsqMax(Long csqMax) {
        this.csqMax = csqMax;
    }

    public Long getTimesUpload() {
        return timesUpload;
    }

    public void setTimesUpload(Long timesUpload) {
        this.timesUpload = timesUpload;
    }

    public void setTimesReconn(Long timesReconn) {
        this.timesReconn = timesReconn;
    }

    public Long getTimesRestart() {
        return timesRestart;
    }

    public void setTimesRestart(Long timesRestart) {
        this.timesRestart = timesRestart;
    }

    public void setRunSeconds(Long runSeconds) {
        this.runSeconds = runSeconds;
    }

    public void setAlivePackSeqDevice(Long alivePackSeqDevice) {
        this.alivePackSeqDevice = alivePackSeqDevice;
    }

    public void setAlivePackSeqTCP(Long alivePackSeqTCP) {
        this.alivePackSeqTCP = alivePackSeqTCP;
    }

    public void setAliveRunSeconds(Long aliveRunSeconds) {
        this.aliveRunSeconds = aliveRunSeconds;
    }

    public void setAliveTimesReconn(Long aliveTimesReconn) {
        this.aliveTimesReconn = aliveTimesReconn;
    }

    public void setAliveTimesMeta(Long aliveTimesMeta) {
        this.aliveTimesMeta = aliveTimesMeta;
    }

    public DeviceTCPHostModel getDeviceTCPHost() {
        return deviceTCPHost;
    }

    public void setDeviceTCPHost(DeviceTCPHostModel deviceTCPHost) {
        this.deviceTCPHost = deviceTCPHost;
    }

    /**
     * Updates only the deviceTCPHost field of the first device document whose deviceNo matches
     * this one, so other changed fields of this object are not written. The reason string is only
     * logged.
     */
    public void saveDeviceTCPHost(String reason) {
        logger.info("saveDeviceTCPHost " + deviceNo + " " + reason);
        MongoDBService.getInstance().updateByField(DeviceModel.class, "deviceNo", deviceNo, "deviceTCPHost", deviceTCPHost);
    }

    public List<DeviceConfigElement> getDeviceConfig() {
        return deviceConfig;
    }

    public LockInfoModel getLockInfoModel() {
        return lockInfoModel;
    }

    /**
     * Goes through MongoDBService.save, so the lock-info object is inserted while its id is null
     * and otherwise replaces its own document.
     */
    public void saveLockInfoModel() {
        MongoDBService.getInstance().save("saveLockInfoModel", lockInfoModel);
    }

    /**
     * On the first call, loads every module record whose deviceId equals this device's id and
     * caches them keyed by module type id. Later calls return the cached map and do not see
     * database changes. Collectors.toMap throws IllegalStateException if two records share a
     * module type id.
     */
    public Map<Integer, ModuleInfoModel> getModuleInfoModelMap() {
        if (null == moduleInfoModelMap) {
            moduleInfoModelMap = MongoDBService.getInstance().findByField("deviceId", id, ModuleInfoModel.class).stream()
                    .collect(Collectors.toMap(ModuleInfoModel::getModuleTypeId, moduleInfo -> moduleInfo));
        }
        return moduleInfoModelMap;
    }
}
