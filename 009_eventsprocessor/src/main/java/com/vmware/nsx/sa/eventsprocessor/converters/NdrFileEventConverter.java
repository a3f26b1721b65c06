/*
 * Builds the NDR FileEventMsg protobuf from a FileInspectionEvent, for sending on to the NDR side.
 */
package com.vmware.nsx.sa.eventsprocessor.converters;

import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import org.springframework.stereotype.Component;

import vmware.nsx.ndr.CloudConnector;

import static org.apache.commons.lang3.StringUtils.defaultString;

/**
 * Converts file inspection events to NDR FileEventMsg messages.
 */
@Component
public class NdrFileEventConverter {

    public CloudConnector.FileEventMsg toNdrFileEvent(FileInspectionEvent event) {
        // Protobuf string setters throw on null, so every string passes through defaultString,
        // which turns null into "". Numeric and boolean fields are passed straight through. Only a
        // subset of the event is sent: no FQDNs, VM ids, error fields, start or end times, node
        // type or content-disposition name. The event's path, referer and user agent go into the
        // Http-prefixed fields.
        return CloudConnector.FileEventMsg.newBuilder()
                .setSha256(defaultString(event.getSha256()))
                .setSha1(defaultString(event.getSha1()))
                .setMd5(defaultString(event.getMd5()))
                .setFileName(defaultString(event.getFileName()))
                .setFileType(defaultString(event.getFileType()))
                .setFileSize(event.getFileSize())
                .setInspectionTime(event.getInspectionTime())
                .setClientIp(defaultString(event.getClientIp()))
                .setClientPort(event.getClientPort())
                .setServerIp(defaultString(event.getServerIp()))
                .setServerPort(event.getServerPort())
                .setApplicationProtocol(defaultString(event.getApplicationProtocol()))
                .setFoundByAsds(event.isFoundByAsds())
                .setBlocked(event.isBlocked())
                .setAllowListed(event.isAllowListed())
                .setFileUpload(event.isFileUpload())
                .setVerdict(defaultString(event.getVerdict()))
                .setScore(event.getScore())
                .setAnalystUuid(defaultString(event.getAnalystUuid()))
                .setSubmissionUuid(defaultString(event.getSubmissionUuid()))
                .setMalwareClass(defaultString(event.getMalwareClass()))
                .setMalwareFamily(defaultString(event.getMalwareFamily()))
                .setGatewayId(defaultString(event.getGatewayId()))
                .setTnId(defaultString(event.getTnId()))
                .setHttpMethod(defaultString(event.getHttpMethod()))
                .setHttpDomain(defaultString(event.getHttpDomain()))
                .setHttpPath(defaultString(event.getPath()))
                .setHttpReferer(defaultString(event.getReferer()))
                .setHttpUserAgent(defaultString(event.getUserAgent()))
                .build();
    }
}
