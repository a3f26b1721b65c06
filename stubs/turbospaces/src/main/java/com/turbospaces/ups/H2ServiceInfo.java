// Stand-in for the vendor's com.turbospaces.ups.H2ServiceInfo (not served by any registry): the
// user-provided service info of an H2 database, given by URI.
package com.turbospaces.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class H2ServiceInfo extends UriBasedServiceInfo {
    public H2ServiceInfo(String id, String uri) {
        super(id, uri);
    }
}
