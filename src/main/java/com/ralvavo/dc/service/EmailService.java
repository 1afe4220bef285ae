/*
 * Sends a plain-text email carrying the JSON forwarding payload of one module upload to the
 * address stored in an API key.
 */
package com.ralvavo.dc.service;

import com.ralvavo.dc.dao.ApiKeyModel;
import com.ralvavo.dc.service.module.ModuleDefine;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailService {

    private static final Logger logger = LoggerFactory.getLogger(EmailService.class);

    private final ConfigProperties configProperties;

    public EmailService(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    /**
     * Builds a new mail session from dc.smtp.host and dc.smtp.port on every call, with no
     * authentication settings. Any failure while building or sending is logged and not thrown, so
     * callers cannot tell whether the mail went out.
     */
    public void emailRuleTrigger(String deviceId, String deviceNo, ApiKeyModel apiKey, ModuleDefine.ModuleType moduleType, String key, Object value) {
        try {
            Properties properties = new Properties();
            properties.put("mail.smtp.host", configProperties.get("dc.smtp.host"));
            properties.put("mail.smtp.port", configProperties.get("dc.smtp.port"));
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(configProperties.get("dc.smtp.from")));
            // The string form accepts a comma-separated list, so one key can name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, apiKey.getForwardEmail());
            message.setSubject("Device " + deviceNo + " " + moduleType.name() + " upload");
            message.setText(MiscUtil.jsonObject2String(WebClientService.forwardMap(deviceId, deviceNo, moduleType, key, value)));
            Transport.send(message);
        } catch (Exception e) {
            logger.error("emailRuleTrigger " + deviceNo + " " + apiKey.getForwardEmail() + " failed", e);
        }
    }
}
