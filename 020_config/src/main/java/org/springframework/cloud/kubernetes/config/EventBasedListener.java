/*
 * Sends a JSON payload by HTTP POST to a report endpoint and logs success when the reply's code
 * field is "0"; its collaborators are field-injected.
 */
package org.springframework.cloud.kubernetes.config;

import com.alibaba.fastjson.JSONObject;

import io.fabric8.kubernetes.client.KubernetesClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.kubernetes.KubernetesClientProperties;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 向配置中心上报客户端配置
 */
public class EventBasedListener {

    private static final Logger log = LoggerFactory.getLogger(EventBasedListener.class);

    @Autowired
    private KubernetesClient client;

    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private AbstractEnvironment environment;

    @Autowired
    private KubernetesClientProperties clientProperties;

    private static String onlineReportUrl = "http://cconfig.project-namespace.example:8080/cconfig/configs/report";
    private static String offlineReportUrl = "http://cconfig.offline.example:8080/cconfig/configs/report";
    private static String reportUrl = "";

    /**
     * Posts the parameters as the request body and reads the reply as text. An empty reply is
     * ignored, and a reply whose code is missing or not the string "0" logs nothing.
     */
    private void reportRequest(JSONObject param) {
        String response = restTemplate.postForEntity(reportUrl, param, String.class).getBody();
        if (!StringUtils.isEmpty(response)) {
            JSONObject json = (JSONObject) JSONObject.parse(response);
            String code =(String) json.get("code");
            if ("0".equals(code)) {
                log.info("配置上报成功");
            }
        }
    }

}
