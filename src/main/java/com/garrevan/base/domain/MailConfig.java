/*
 * Collects SMTP server settings and the fields of one message. toProperties turns only host, port
 * and the auth flag into mail.smtp properties. Credentials, sender, recipients, subject and body
 * are read separately through getters. The port starts as "25" and authentication starts enabled.
 */
package com.garrevan.base.domain;

import java.util.Properties;

/**
 * 邮件配置信息类.
 *
 */

public class MailConfig {

    /**
     * port starts as "25" until setPort replaces it.
     */
    private String host, port = "25";
    private String username, password;
    private String sender, subject, body;
    private String[] toList;
    private String senderName, ccList[];
    private boolean authEnabled = true;

    public void setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public Properties toProperties() {
        // Properties is a Hashtable, so put throws NullPointerException on a null value. host must
        // therefore be set, and port must not be set to null, before this is called.
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        // Written as the text "true" or "false" because these properties hold strings.
        props.put("mail.smtp.auth", authEnabled ? "true" : "false");
        return props;
    }

    public String getSubject() {
        return subject;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public String[] getToList() {
        // Returns the stored array itself, so changes made by the caller alter this config.
        return toList;
    }

    public String[] getCcList() {
        return ccList;
    }

    public String getBody() {
        return body;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setToList(String[] toList) {
        this.toList = toList;
    }

    public void setCcList(String[] ccList) {
        this.ccList = ccList;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
