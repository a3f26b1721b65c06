// Stand-in for the vendor's com.turbospaces.ups.PlainServiceInfo (not served by any registry): the
// user-provided service info of a plain URI (http, https and the platform's own services), given by URI.
package com.turbospaces.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class PlainServiceInfo extends UriBasedServiceInfo {
    public PlainServiceInfo(String id, String uri) {
        super(id, uri);
    }
}
