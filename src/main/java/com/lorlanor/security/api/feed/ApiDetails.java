/*
 * A plain serializable bean that carries the details of one API client request. SecurityFilterTest
 * shows such an object sent to the all_api_analytic-rk routing key after a request from a cached
 * client, holding status 200, url /v1/me and the client id.
 */
package com.lorlanor.security.api.feed;

import java.io.Serializable;

/**
 * One API client request, published by ApiPublisherService to the analytics routing key.
 */
public class ApiDetails implements Serializable {

    /**
     * Fixed so that the serialized form stays readable across compatible class changes; Java
     * serialization rejects a stream whose id differs.
     */
    private static final long serialVersionUID = 1L;
    private String method;
    private String query;
    private String url;
    private String agent;
    private String host;
    /**
     * Requests without a client id, or with one absent from the apiToken cache, produce no
     * published record, per SecurityFilterTest.
     */
    private String clientId;
    private int status;
    private long processingTime;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }
}
