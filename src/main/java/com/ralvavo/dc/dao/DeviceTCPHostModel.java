/*
 * Stored TCP host entry of a device, with a failure count and a time. The getters replace unset
 * values with an empty host, port 0 and Instant.EPOCH, so callers never receive null.
 */
package com.ralvavo.dc.dao;

import java.time.Instant;

public class DeviceTCPHostModel {

    private String host;
    private Integer port;
    /**
     * Primitive, so it starts at 0.
     */
    private int failedTimes;
    private Instant time;

    public String getHost() {
        return null == host ? "" : host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return null == port ? 0 : port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public int getFailedTimes() {
        return failedTimes;
    }

    public void setFailedTimes(int failedTimes) {
        this.failedTimes = failedTimes;
    }

    public Instant getTime() {
        return null == time ? Instant.EPOCH : time;
    }

    public void setTime(Instant time) {
        this.time = time;
    }
}
