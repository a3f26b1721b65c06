/*
 * Copies a Consul RawResponse into a bean with a no-argument constructor and setters, so a JSON
 * mapper can write it to a cache file and read it back. It can also rebuild a RawResponse with the
 * same fields. The body stays a string, and health services are decoded from it only when
 * getContent is called.
 */
package org.springframework.cloud.consul.tsf.cache;

import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.health.model.HealthService;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A health query's raw response in a form the discovery cache can write and read as JSON. The
 * body is kept as Consul sent it; getContent() decodes it into health services.
 */
public class ConsulDiscoveryCacheRawResponse {

    private int statusCode;

    private String statusMessage;

    private String rawContent;

    private Long consulIndex;

    private Boolean consulKnownLeader;

    private Long consulLastContact;

    /**
     * Used by the JSON reader, which then fills the fields through the setters.
     */
    public ConsulDiscoveryCacheRawResponse() {
    }

    public ConsulDiscoveryCacheRawResponse(RawResponse rawResponse) {
        this.statusCode = rawResponse.getStatusCode();
        this.statusMessage = rawResponse.getStatusMessage();
        this.rawContent = rawResponse.getContent();
        this.consulIndex = rawResponse.getConsulIndex();
        this.consulKnownLeader = rawResponse.isConsulKnownLeader();
        this.consulLastContact = rawResponse.getConsulLastContact();
    }

    /**
     * The health services of the body; null when the body is empty.
     */
    @JsonIgnore
    public List<HealthService> getContent() {
        // Decodes on every call with the Consul library's Gson. The anonymous TypeToken keeps the
        // element type HealthService, which a plain List class would lose. JsonIgnore keeps this
        // derived list out of the cache file, so only the raw body is stored.
        return GsonFactory.getGson().fromJson(rawContent, new TypeToken<List<HealthService>>() {
        }.getType());
    }

    /**
     * Gives the same status, body, index and leader fields back, so a cached answer can be handled
     * like one just received.
     */
    public RawResponse toRawResponse() {
        return new RawResponse(statusCode, statusMessage, rawContent, consulIndex, consulKnownLeader, consulLastContact);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getRawContent() {
        return rawContent;
    }

    public void setRawContent(String rawContent) {
        this.rawContent = rawContent;
    }

    public Long getConsulIndex() {
        return consulIndex;
    }

    public void setConsulIndex(Long consulIndex) {
        this.consulIndex = consulIndex;
    }

    public Boolean getConsulKnownLeader() {
        return consulKnownLeader;
    }

    public void setConsulKnownLeader(Boolean consulKnownLeader) {
        this.consulKnownLeader = consulKnownLeader;
    }

    public Long getConsulLastContact() {
        return consulLastContact;
    }

    public void setConsulLastContact(Long consulLastContact) {
        this.consulLastContact = consulLastContact;
    }

    @Override
    public String toString() {
        // Leaves out the known-leader and last-contact fields.
        return "ConsulDiscoveryCacheRawResponse{" +
                "statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                ", consulIndex=" + consulIndex +
                ", rawContent='" + rawContent + '\'' +
                '}';
    }
}
