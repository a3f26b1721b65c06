// Stand-in for the request-signing SDK's client facade: reads this process's credentials from the
// properties file named by system property spas.identity (keys accessKey, secretKey), or else from
// the system properties spas.accessKey and spas.secretKey.
package com.taobao.spas.sdk.client;

import com.taobao.spas.sdk.client.identity.Credentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SpasSdkClientFacade {
    public static final String VERSION = "SPAS_V1_0";

    public static Credentials getCredential() throws IOException {
        Properties prop = new Properties();
        String identity = System.getProperty("spas.identity");
        if (identity != null && !identity.isEmpty()) {
            try (InputStream in = new FileInputStream(identity)) {
                prop.load(in);
            }
        } else {
            putIfSet(prop, "accessKey", System.getProperty("spas.accessKey"));
            putIfSet(prop, "secretKey", System.getProperty("spas.secretKey"));
        }
        if (prop.getProperty("accessKey") == null && prop.getProperty("secretKey") == null) {
            return null;
        }
        return new Credentials(prop.getProperty("accessKey"), prop.getProperty("secretKey"));
    }

    public static String getVersion() {
        return VERSION;
    }

    private static void putIfSet(Properties prop, String key, String value) {
        if (value != null) {
            prop.setProperty(key, value);
        }
    }
}
