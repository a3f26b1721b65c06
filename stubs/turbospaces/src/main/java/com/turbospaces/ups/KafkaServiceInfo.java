// Stand-in for the vendor's com.turbospaces.ups.KafkaServiceInfo (not served by any registry): the
// user-provided service info of Kafka brokers, given by URI.
package com.turbospaces.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class KafkaServiceInfo extends UriBasedServiceInfo {
    public KafkaServiceInfo(String id, String uri) {
        super(id, uri);
    }
}
