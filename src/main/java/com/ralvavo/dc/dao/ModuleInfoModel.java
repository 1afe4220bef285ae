/*
 * Persisted record for one device and one module type, with request and upload times and counts.
 * DataInitService creates one per module type, and DeviceModel loads them into a map keyed by
 * module type id.
 */
package com.ralvavo.dc.dao;

import java.time.Instant;

public class ModuleInfoModel {

    private String id;
    private String deviceId;
    private int moduleTypeId;
    private Boolean allowForward;
    private Instant requestTime;
    /**
     * requestTimes and uploadTimes are boxed and null until first set, so counting code must treat
     * null as a start.
     */
    private Long requestTimes;
    private Instant uploadTime;
    private Long uploadTimes;

    /**
     * Private, so other code has to supply a device id and a module type id.
     */
    private ModuleInfoModel() {
    }

    public ModuleInfoModel(String deviceId, int moduleTypeId) {
        this.deviceId = deviceId;
        this.moduleTypeId = moduleTypeId;
    }

    public int getModuleTypeId() {
        return moduleTypeId;
    }

    public Boolean getAllowForward() {
        return allowForward;
    }

    public void setRequestTime(Instant requestTime) {
        this.requestTime = requestTime;
    }

    public Long getRequestTimes() {
        return requestTimes;
    }

    public void setRequestTimes(Long requestTimes) {
        this.requestTimes = requestTimes;
    }

    public void setUploadTime(Instant uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Long getUploadTimes() {
        return uploadTimes;
    }

    public void setUploadTimes(Long uploadTimes) {
        this.uploadTimes = uploadTimes;
    }
}
