/*
 * Lazily created singleton that counts license documents in MongoDB whose expiry time has already
 * passed.
 */
package com.ralvavo.dc.crypto;

import com.ralvavo.dc.service.MongoDBService;

import java.util.Date;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class LicenseManager {

    private static LicenseManager instance;

    private final MongoDBService mongoDBService;

    private LicenseManager(MongoDBService mongoDBService) {
        this.mongoDBService = mongoDBService;
    }

    /**
     * Only the first call's MongoDBService is kept, and later calls return the same instance and
     * ignore their argument. synchronized stops two threads from each creating one.
     */
    public static synchronized LicenseManager getInstance(MongoDBService mongoDBService) {
        if (null == instance) {
            instance = new LicenseManager(mongoDBService);
        }
        return instance;
    }

    public int getExpiredCount() {
        return (int) mongoDBService.getMongoTemplate().count(Query.query(Criteria.where("expireTime").lt(new Date())), "license");
    }
}
