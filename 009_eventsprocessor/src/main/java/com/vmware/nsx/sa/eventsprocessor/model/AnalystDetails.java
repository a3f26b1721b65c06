package com.vmware.nsx.sa.eventsprocessor.model;

import lombok.Builder;
import lombok.Data;

/**
 * Cloud analyst verdict details stored for a SHA256.
 */
@Data
@Builder
public class AnalystDetails {
    private String analystUuid;
    private String malwareClass;
    private String malwareFamily;
}
