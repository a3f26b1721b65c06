/*
 * Stand-in for the vendor's com.vmware.nsx.reputation.file.model.ReputationSource (not served by
 * any registry): who gave a verdict, stored as verdict_source.
 */
package com.vmware.nsx.reputation.file.model;

public enum ReputationSource {
    LASTLINE(0);

    private final int value;

    ReputationSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
