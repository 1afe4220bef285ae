/*
 * Wires the server together at startup and then serves device TCP connections until the listening
 * channel closes. It reads configuration, opens MongoDB, makes sure an admin user exists, creates
 * the LicenseManager singleton, and registers the message processor with its services. Only then
 * does it bind the TCP server, because TcpServer.start reads its port from the processor.
 */
package com.ralvavo.dc;

import com.ralvavo.dc.crypto.LicenseManager;
import com.ralvavo.dc.net.TcpMessageProcessor;
import com.ralvavo.dc.net.TcpServer;
import com.ralvavo.dc.service.ConfigProperties;
import com.ralvavo.dc.service.DataInitService;
import com.ralvavo.dc.service.EmailService;
import com.ralvavo.dc.service.MongoDBService;
import com.ralvavo.dc.service.ProjectBuildService;
import com.ralvavo.dc.service.WebClientService;

import io.netty.channel.Channel;

public class DcApplication {

    public static Channel start() throws InterruptedException {
        ConfigProperties configProperties = new ConfigProperties();
        // Constructing this also sets MongoDBService's static instance, which DeviceModel's
        // database helpers read.
        MongoDBService mongoDBService = new MongoDBService(configProperties);
        DataInitService dataInitService = new DataInitService(configProperties, mongoDBService);
        dataInitService.initAdminUser();
        LicenseManager.getInstance(mongoDBService);
        TcpMessageProcessor.registerProcessor(new TcpMessageProcessor(configProperties, mongoDBService, new WebClientService(),
                new EmailService(configProperties), dataInitService, new ProjectBuildService(mongoDBService)));
        return TcpServer.start();
    }

    public static void main(String[] args) throws InterruptedException {
        // Blocks the main thread until the server channel is closed.
        start().closeFuture().sync();
    }
}
