/*
 * Seeds the database: makes sure a user named admin exists and stores it in the configuration, and
 * creates module records for a device.
 */
package com.ralvavo.dc.service;

import com.ralvavo.dc.dao.DeviceModel;
import com.ralvavo.dc.dao.ModuleInfoModel;
import com.ralvavo.dc.dao.UserModel;
import com.ralvavo.dc.service.module.ModuleDefine;

public class DataInitService {

    private final ConfigProperties configProperties;
    private final MongoDBService mongoDBService;

    public DataInitService(ConfigProperties configProperties, MongoDBService mongoDBService) {
        this.configProperties = configProperties;
        this.mongoDBService = mongoDBService;
    }

    /**
     * Saves a new admin only when the lookup by username finds none, so repeated startups reuse
     * the same record.
     */
    public void initAdminUser() {
        UserModel admin = mongoDBService.findOneByField("username", "admin", UserModel.class);
        if (null == admin) {
            admin = new UserModel();
            admin.setUsername("admin");
            mongoDBService.save("initAdminUser", admin);
        }
        configProperties.setAdminUserModel(admin);
    }

    /**
     * Each call saves one new ModuleInfoModel per module type under the device's id, so the device
     * needs an id first.
     */
    public void setModuleToDevice(DeviceModel device) {
        for (ModuleDefine.ModuleType moduleType : ModuleDefine.ModuleType.values()) {
            mongoDBService.save("setModuleToDevice", new ModuleInfoModel(device.getId(), moduleType.getId()));
        }
    }
}
