/*
 * Wraps a Spring MongoTemplate built from dc.mongodb.uri and dc.mongodb.database, and offers
 * single-field lookups, a single-field update and save.
 */
package com.ralvavo.dc.service;

import com.mongodb.client.MongoClients;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import java.util.List;

public class MongoDBService {

    private static MongoDBService instance;

    private final MongoTemplate mongoTemplate;

    public MongoDBService(ConfigProperties configProperties) {
        mongoTemplate = new MongoTemplate(MongoClients.create(configProperties.get("dc.mongodb.uri")), configProperties.get("dc.mongodb.database"));
        // Each construction replaces the static instance, so getInstance returns the latest
        // service, or null before any is built.
        instance = this;
    }

    public static MongoDBService getInstance() {
        return instance;
    }

    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    public <T> T findOneByField(String field, Object value, Class<T> type) {
        // Returns null when no document matches.
        return mongoTemplate.findOne(Query.query(Criteria.where(field).is(value)), type);
    }

    public <T> List<T> findByField(String field, Object value, Class<T> type) {
        return mongoTemplate.find(Query.query(Criteria.where(field).is(value)), type);
    }

    public void updateByField(Class<?> type, String field, Object value, String updateField, Object updateValue) {
        // Changes only the first matching document, in the collection mapped from type.
        mongoTemplate.updateFirst(Query.query(Criteria.where(field).is(value)), Update.update(updateField, updateValue), type);
    }

    public void save(String tag, Object object) {
        // Spring Data inserts when the object's id is null and otherwise replaces the document
        // with that id.
        mongoTemplate.save(object);
    }
}
