/*
 * Builds the forwarding payload for a module upload and posts it as JSON to an API key's URL.
 */
package com.ralvavo.dc.service;

import com.ralvavo.dc.dao.ApiKeyModel;
import com.ralvavo.dc.service.module.ModuleDefine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClientService {

    private static final Logger logger = LoggerFactory.getLogger(WebClientService.class);

    private final HttpClient httpClient = HttpClient.newHttpClient();

    public static Map<String, Object> forwardMap(String deviceId, String deviceNo, ModuleDefine.ModuleType moduleType, String key, Object value) {
        // Insertion order is deviceId, deviceNo, moduleType, then the given key, and a key equal
        // to one of the first three overwrites that entry in place. For example, key "t" with
        // value 21.5 gives {"deviceId":…,"deviceNo":…,"moduleType":…,"t":21.5}.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("deviceId", deviceId);
        map.put("deviceNo", deviceNo);
        map.put("moduleType", moduleType.name());
        map.put(key, value);
        return map;
    }

    public void postMap(String deviceId, String deviceNo, ApiKeyModel apiKey, ModuleDefine.ModuleType moduleType, boolean async, String key, Object value) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiKey.getForwardUrl()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MiscUtil.jsonObject2String(forwardMap(deviceId, deviceNo, moduleType, key, value))))
                    .build();
            // With async, the returned future is dropped, so send failures never reach the catch.
            // The sync path blocks for the response and discards its body. Caught failures are
            // only logged.
            if (async) {
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding());
            } else {
                httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            }
        } catch (Exception e) {
            logger.error("postMap " + deviceNo + " " + apiKey.getForwardUrl() + " failed", e);
        }
    }
}
