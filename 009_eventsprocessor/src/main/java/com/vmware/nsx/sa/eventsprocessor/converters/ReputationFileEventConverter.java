/*
 * Builds the FileHashMsg protobuf for a reputation request from a FileInspectionEvent.
 */
package com.vmware.nsx.sa.eventsprocessor.converters;

import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import org.springframework.stereotype.Component;

import vmware.nsx.reputation.FileReputation;

import static org.apache.commons.lang3.StringUtils.defaultString;

/**
 * Converts file inspection events to reputation requests.
 */
@Component
public class ReputationFileEventConverter {

    public FileReputation.FileHashMsg toReputationFileEvent(FileInspectionEvent event) {
        // Carries only the three hashes, file type, verdict, score and inspection time. Strings
        // pass through defaultString because protobuf setters reject null.
        return FileReputation.FileHashMsg.newBuilder()
                .setSha256(defaultString(event.getSha256()))
                .setSha1(defaultString(event.getSha1()))
                .setMd5(defaultString(event.getMd5()))
                .setFileType(defaultString(event.getFileType()))
                .setVerdict(defaultString(event.getVerdict()))
                .setScore(event.getScore())
                .setInspectionTime(event.getInspectionTime())
                .build();
    }
}
