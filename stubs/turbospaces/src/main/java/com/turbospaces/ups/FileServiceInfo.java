// Stand-in for the vendor's com.turbospaces.ups.FileServiceInfo (not served by any registry): the
// user-provided service info of a file:// resource, given by URI.
package com.turbospaces.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class FileServiceInfo extends UriBasedServiceInfo {
    public FileServiceInfo(String id, String uri) {
        super(id, uri);
    }
}
