/*
 * Looks up a firmware build for a device in the projectBuild collection.
 */
package com.ralvavo.dc.service;

import com.ralvavo.dc.dao.DeviceModel;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ProjectBuildService {

    private final MongoDBService mongoDBService;

    public ProjectBuildService(MongoDBService mongoDBService) {
        this.mongoDBService = mongoDBService;
    }

    // a build for the device's type newer than its firmware, or null
    public Document OTACheck(DeviceModel device) {
        // The type is matched as its enum name, such as "SENSOR_BOX". No sort is given, so when
        // several builds are newer, the one returned is not picked by version.
        Query query = Query.query(Criteria.where("deviceType").is(String.valueOf(device.getDeviceType()))
                .and("firmwareVersion").gt(device.getDeviceFirmWareVersion()));
        return mongoDBService.getMongoTemplate().findOne(query, Document.class, "projectBuild");
    }
}
