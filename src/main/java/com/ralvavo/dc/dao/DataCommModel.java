/*
 * Mutable record of one device data exchange, filled in through setters: the device, the source,
 * the request, times, module and command numbers, any error and the uploaded values. Only the
 * source, module type id and values can be read back through this class.
 */
package com.ralvavo.dc.dao;

import com.ralvavo.dc.service.module.OperateRequest;

import java.time.Instant;
import java.util.Map;

public class DataCommModel {

    public enum DataCommType {
        REQUEST_UPLOAD
    }

    public enum DataCommErrorType {
        DEVICE_NOT_EXIST, DEVICE_NOT_ONLINE, DEVICE_REQUEST_TIMEOUT, DEVICE_EXCEPTION
    }

    public enum DataCommSource {
        DEVICE_AUTO, WEB
    }

    private String id;
    private String deviceId;
    private String deviceNo;
    private DataCommSource dataCommSource;
    private DataCommType dataCommType;
    /**
     * Stays null until setErrorType is called.
     */
    private DataCommErrorType errorType;
    private OperateRequest request;
    private Instant requestTime;
    private Instant uploadTime;
    private int moduleTypeId;
    private int operate;
    private long command;
    /**
     * deviceRequestPack is boxed and stays null until set, whereas deviceUploadPack, like command
     * and operate, is primitive and reads 0 until set.
     */
    private Long deviceRequestPack;
    private long deviceUploadPack;
    private String info;
    /**
     * getValues and setValues hand the same map object back and forth without copying, so a
     * caller's later changes to it show up in this record.
     */
    private Map<String, Double> values;
    private String content;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public DataCommSource getDataCommSource() {
        return dataCommSource;
    }

    public void setDataCommSource(DataCommSource dataCommSource) {
        this.dataCommSource = dataCommSource;
    }

    public void setDataCommType(DataCommType dataCommType) {
        this.dataCommType = dataCommType;
    }

    public void setErrorType(DataCommErrorType errorType) {
        this.errorType = errorType;
    }

    public void setRequest(OperateRequest request) {
        this.request = request;
    }

    public void setRequestTime(Instant requestTime) {
        this.requestTime = requestTime;
    }

    public void setUploadTime(Instant uploadTime) {
        this.uploadTime = uploadTime;
    }

    public int getModuleTypeId() {
        return moduleTypeId;
    }

    public void setModuleTypeId(int moduleTypeId) {
        this.moduleTypeId = moduleTypeId;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public void setCommand(long command) {
        this.command = command;
    }

    public void setDeviceRequestPack(Long deviceRequestPack) {
        this.deviceRequestPack = deviceRequestPack;
    }

    public void setDeviceUploadPack(long deviceUploadPack) {
        this.deviceUploadPack = deviceUploadPack;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Map<String, Double> getValues() {
        return values;
    }

    public void setValues(Map<String, Double> values) {
        this.values = values;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
