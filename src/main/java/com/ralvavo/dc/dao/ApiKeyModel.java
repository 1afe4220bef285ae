/*
 * Read-only view of an API key's allowForward flag, forwarding URL and forwarding email, which
 * WebClientService.postMap and EmailService.emailRuleTrigger use as targets.
 */
package com.ralvavo.dc.dao;

public class ApiKeyModel {

    private String id;
    private String userId;
    private Boolean allowForward;
    private String forwardUrl;
    private Integer forwardEmailStatus;
    private String forwardEmail;

    public Boolean getAllowForward() {
        return allowForward;
    }

    public String getForwardUrl() {
        return forwardUrl;
    }

    public Integer getForwardEmailStatus() {
        return forwardEmailStatus;
    }

    public String getForwardEmail() {
        return forwardEmail;
    }
}
