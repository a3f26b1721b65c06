// Stand-in for the vendor's com.turbospaces.ups.RawServiceInfo (not served by any registry): a
// user-provided service whose value is no known URI, kept as raw bytes.
package com.turbospaces.ups;

import org.springframework.cloud.service.BaseServiceInfo;

public class RawServiceInfo extends BaseServiceInfo {
    private final byte[] bytes;

    public RawServiceInfo(String id, byte[] bytes) {
        super(id);
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        // the value may be a secret: only its size is shown
        return getClass().getSimpleName() + "[" + bytes.length + " bytes]";
    }
}
