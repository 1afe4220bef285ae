/*
 * Write-only record of a device's restart count, two status numbers and an update time, filled
 * through setters and persisted by DeviceModel.saveLockInfoModel.
 */
package com.ralvavo.dc.dao;

import java.time.Instant;

public class LockInfoModel {

    private String id;
    private long restartTimes;
    private int sht30Status;
    private int tm7705Status;
    private Instant updateTime;

    /**
     * With an id set, a later save replaces that document instead of inserting a new one.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setRestartTimes(long restartTimes) {
        this.restartTimes = restartTimes;
    }

    public void setSht30Status(int sht30Status) {
        this.sht30Status = sht30Status;
    }

    public void setTm7705Status(int tm7705Status) {
        this.tm7705Status = tm7705Status;
    }

    public void setUpdateTime(Instant updateTime) {
        this.updateTime = updateTime;
    }
}
