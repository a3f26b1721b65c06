/*
 * Mutable bean holding one file inspection: its hashes, file and endpoint details, verdict, and
 * analysis state. Lombok's @Data generates getters, setters, equals, hashCode and toString over
 * every field. The four setIs* methods are second setters for four boolean flags. Each writes the
 * same field as the generated setter, so a flag set under either name reads back through the one
 * getter.
 */
package com.vmware.nsx.sa.eventsprocessor.model;

import lombok.Data;

/**
 * One file inspection. Property names follow the named parameters of the inspection_events and
 * non_benign_table SQL, and the camel-case form of the columns read back by BeanPropertyRowMapper.
 */
@Data
public class FileInspectionEvent {
    private long id;
    private String sha256;
    private String sha1;
    private String md5;
    private String fileName;
    private String fileType;
    private long fileSize;
    private long inspectionTime;
    private String clientIp;
    private int clientPort;
    private String clientFqdn;
    private String clientVmId;
    private String serverIp;
    private int serverPort;
    private String serverFqdn;
    private String serverVmId;
    private String applicationProtocol;
    private String submittedBy;
    private boolean foundByAsds;
    private boolean blocked;
    private boolean allowListed;
    private String verdict;
    private int score;
    /**
     * A non-empty value marks the event as a cloud verdict, and EventProcessUtils' collector
     * prefers such an event over any event without one.
     */
    private String analystUuid;
    private String submissionUuid;
    private String malwareClass;
    private String malwareFamily;
    private long startTime;
    private long endTime;
    private boolean fileUpload;
    private int nodeType;
    private String gatewayId;
    private String tnId;
    private String errorCode;
    private String errorMessage;
    private String analysisStatus;
    private boolean followupEvent;
    /**
     * EventProcessUtils' collector compares this field when two events have the same cloud status:
     * the larger ttl wins, and on a tie the later event wins.
     */
    private long ttl;
    private String httpMethod;
    private String httpDomain;
    private String path;
    private String referer;
    private String userAgent;
    private String contentDispositionFileName;

    // The flags as BeanPropertyRowMapper meets them: under their is_* column names.
    public void setIsFoundByAsds(boolean foundByAsds) {
        this.foundByAsds = foundByAsds;
    }

    public void setIsBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setIsAllowListed(boolean allowListed) {
        this.allowListed = allowListed;
    }

    public void setIsFileUpload(boolean fileUpload) {
        this.fileUpload = fileUpload;
    }
}
