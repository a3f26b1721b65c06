// Stand-in for the request-signing SDK's provider side. It knows the key pair it was initialised
// with and any "accessKey=secretKey" lines of the file named by system property spas.authorized.keys;
// a known key is permitted the resources of the provider's tenant (all, if it has none).
package com.taobao.spas.sdk.service;

import com.taobao.spas.sdk.common.service.AuthParams;
import com.taobao.spas.sdk.common.service.SignParams;
import com.taobao.spas.sdk.common.service.SpasAuthorityResult;
import com.taobao.spas.sdk.common.sign.SpasSigner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SpasSdkServiceFacade {
    private static final Map<String, String> keys = new ConcurrentHashMap<>();
    private static volatile String tenant;

    public static void init(String tenantId, String accessKey, String secretKey) throws IOException {
        tenant = tenantId;
        if (accessKey != null && secretKey != null) {
            keys.put(accessKey, secretKey);
        }
        String authorized = System.getProperty("spas.authorized.keys");
        if (authorized != null && !authorized.isEmpty()) {
            Properties prop = new Properties();
            try (InputStream in = new FileInputStream(authorized)) {
                prop.load(in);
            }
            for (String ak : prop.stringPropertyNames()) {
                keys.put(ak, prop.getProperty(ak));
            }
        }
    }

    public static boolean verifySignature(SignParams params) throws Exception {
        String secretKey = params.accessKey == null ? null : keys.get(params.accessKey);
        if (secretKey == null || params.signature == null || params.data == null) {
            return false;
        }
        byte[] expected = SpasSigner.sign(params.data, secretKey).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, params.signature.getBytes(StandardCharsets.UTF_8));
    }

    public static SpasAuthorityResult checkPermissionDetail(AuthParams params) {
        boolean known = params.accessKey != null && keys.containsKey(params.accessKey);
        String t = tenant;
        return new SpasAuthorityResult(known && params.resource != null
                && (t == null || params.resource.endsWith("::" + t)));
    }
}
