package com.vmware.nsx.sa.eventsprocessor.model;

import java.util.Objects;

import lombok.Data;

/**
 * Id of an inspection_events row with its unique key (sha256, inspection_time, tn_id).
 */
@Data
public class IdEventsDo {
    private long id;
    private String sha256;
    private long inspection_time;
    private String tn_id;

    public boolean equalsToEvent(FileInspectionEvent event) {
        return Objects.equals(sha256, event.getSha256()) && inspection_time == event.getInspectionTime()
                && Objects.equals(tn_id, event.getTnId());
    }
}
