/*
 * Wraps the SPAS SDK for both sides of a signed call: a caller builds signed headers from its
 * local credential, and a provider verifies the signature and then its tenant permission. Two
 * one-shot flags guard static state. initAuthValue fixes the auth switch on its first call, and
 * initSpas starts the service facade once, using the tenant read from the tenant.id system
 * property at class load.
 */
package org.springframework.cloud.aliware.dauth.util;

import com.taobao.spas.sdk.client.SpasSdkClientFacade;
import com.taobao.spas.sdk.client.identity.Credentials;
import com.taobao.spas.sdk.common.service.AuthParams;
import com.taobao.spas.sdk.common.service.SignParams;
import com.taobao.spas.sdk.common.service.SpasAuthorityResult;
import com.taobao.spas.sdk.common.sign.SpasSigner;
import com.taobao.spas.sdk.service.SpasSdkServiceFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SpasUtils {
    private final static Logger logger = LoggerFactory.getLogger(SpasUtils.class);
    /**
     * Set by the first initSpas call, so later calls return at once even when that first init
     * failed and was only logged.
     */
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Marks that the auth switch has been fixed; only the first initAuthValue call assigns auth.
     */
    public static final AtomicBoolean needAuthInited = new AtomicBoolean(false);

    private static final String tenantId;

    private static boolean auth = false;

    static {
        String tenantIdNew = System.getProperty(Constants.TENANT_ID);
        // An empty tenant.id counts as unset, so null goes to the SDK and no tenant header is
        // sent.
        tenantId = (null == tenantIdNew || tenantIdNew.isEmpty()) ? null : tenantIdNew;
    }

    public static boolean isAuth() {
        return auth;
    }

    public static void initSpas() {
        if (!inited.compareAndSet(false, true)) {
            return;
        }

        if (null == tenantId) {
            logger.warn("System property " + Constants.TENANT_ID + " unset!");
        }

        try {
            Credentials credential = SpasSdkClientFacade.getCredential();
            if (credential == null) {
                SpasSdkServiceFacade.init(tenantId, null, null);
            } else {
                SpasSdkServiceFacade.init(tenantId, credential.getAccessKey(), credential.getSecretKey());
            }
        } catch (Exception e) {
            logger.error("spas init error", e);
        }
    }

    public static void initAuthValue(Boolean authValueForProperties) {
        if (!needAuthInited.compareAndSet(false, true)) {
            return;
        }
        // A non-blank needAuth system property overrides the configured value. Boolean.valueOf
        // gives true only for "true" in any case, so needAuth=yes turns auth off.
        String needAuth = System.getProperty("needAuth");
        if (!StringUtils.isEmpty(needAuth)) {
            try {
                auth = Boolean.valueOf(needAuth.trim());
            } catch (Throwable e) {
                auth = true;
            }
        } else {
            auth = authValueForProperties;
        }
    }

    public static Map<String, Collection<String>> getAuthHeadersArgs() {
        return getAuthHeadersArgs(null);
    }

    public static Map<String, List<String>> getAuthHeadersArgsCovertList() {
        return getAuthHeadersArgsCovertList(null);
    }

    public static Map<String, List<String>> getAuthHeadersArgsCovertList(Map<String, List<String>> headers) {
        // Caller headers are copied first, so auth headers of the same name replace them, and the
        // input map is left unchanged.
        Map<String, List<String>> mapsCovertList = new LinkedHashMap<>();
        if (headers != null && !headers.isEmpty()) {
            mapsCovertList.putAll(headers);
        }
        Map<String, Collection<String>> maps = getAuthHeadersArgs(null);
        if (maps == null || maps.isEmpty()) {
            return mapsCovertList;
        }
        for (String s : maps.keySet()) {
            Collection collection = maps.get(s);
            if (collection == null || collection.isEmpty()) {
                continue;
            }
            // The cast holds because every value put by addHeaderArgs is an ArrayList; empty
            // collections are skipped.
            mapsCovertList.put(s, (List<String>) collection);
        }
        return mapsCovertList;
    }

    public static Map<String, Collection<String>> getAuthHeadersArgs(Map<String, Collection<String>> headers) {
        try {
            Credentials credential = SpasSdkClientFacade.getCredential();

            // Headers are added only when the credential has a non-empty secret key; otherwise the
            // given map, possibly null, is returned as is.
            String secretKey = credential == null ? null : credential.getSecretKey();
            if (!StringUtils.isEmpty(secretKey)) {
                if (headers == null) {
                    headers = new LinkedHashMap<String, Collection<String>>();
                }

                // The current time in milliseconds is the signed data, and verifyPermission takes
                // this _api_timestamp value as its data, so both headers must travel together.
                String timestamp = System.currentTimeMillis() + "";
                addHeaderArgs(headers, Constants.API_TIMESTAMP, timestamp);
                String signature = SpasSigner.sign(timestamp, secretKey);
                addHeaderArgs(headers, Constants.API_SIGNATURE, signature);

                String accessKey = credential == null ? null : credential.getAccessKey();
                if (!StringUtils.isEmpty(accessKey)) {
                    addHeaderArgs(headers, Constants.API_ACCESS_KEY, accessKey);
                }

                String version = SpasSdkClientFacade.getVersion();
                if (!StringUtils.isEmpty(version)) {
                    addHeaderArgs(headers, Constants.API_SPAS_VERSION, version);
                }

                if (!StringUtils.isEmpty(tenantId)) {
                    addHeaderArgs(headers, Constants.API_TENANT, tenantId);
                }

                // A null app name removes any existing _api_appname entry rather than storing
                // null.
                addHeaderArgs(headers, Constants.API_APPNAME, AppNameUtils.getAppName());
            }
        } catch (Exception e) {
            // A failure returns the map as built so far, so a caller may get some headers without
            // others.
            logger.error("requestInvokeHandler error", e);
        }

        return headers;
    }

    private static void addHeaderArgs(Map<String, Collection<String>> headersArgs, String name, String... values) {
        // Null or a single null value deletes the header; otherwise the values replace any earlier
        // list under that name.
        if (values == null || (values.length == 1 && values[0] == null)) {
            headersArgs.remove(name);
        } else {
            List<String> headers = new ArrayList<>(1);

            headers.addAll(Arrays.asList(values));

            headersArgs.put(name, headers);
        }
    }

    /**
     * Returns true or throws, never false: a missing argument, a failed signature check or a
     * denied permission each ends in an Exception.
     */
    public static boolean verifyPermission(String tenant, String signature, String accesskey, String ctimestamp, String
            appName) throws Exception {
        if (StringUtils.isEmpty(signature)) {
            throw new Exception("signature can not be empty.");
        }

        if (StringUtils.isEmpty(accesskey)) {
            throw new Exception("accesskey can not be empty.");
        }

        if (StringUtils.isEmpty(ctimestamp)) {
            throw new Exception("signature data can not be empty.");
        }

        if (StringUtils.isEmpty(appName)) {
            throw new Exception("appName can not be empty.");
        }

        if (StringUtils.isEmpty(tenant)) {
            throw new Exception("tenant can not be empty.");
        }

        String version = Constants.SPAS_VERSION;
        SignParams signParams = new SignParams();
        signParams.signature = signature;
        signParams.accessKey = accesskey;
        // The app name restricts the key, and the version is always SPAS_V1_0 rather than anything
        // the caller sent.
        signParams.data = ctimestamp;
        signParams.restrictName = appName;
        signParams.version = version;

        boolean vSign = SpasSdkServiceFacade.verifySignature(signParams);
        if (!vSign) {
            throw new Exception("Signature verification failed.");
        }

        StringBuffer stringBuffer = new StringBuffer(Constants.RESOURCE_PREFIX);
        // For example, tenant t1 gives resource mt:acs:restful::t1, which is checked for action R.
        String resource = stringBuffer.append(tenant).toString();
        AuthParams params = new AuthParams();
        params.accessKey = accesskey;
        params.resource = resource;
        params.action = "R";
        params.restrictName = appName;
        params.version = version;

        SpasAuthorityResult res = SpasSdkServiceFacade.checkPermissionDetail(params);

        if (!res.getResult()) {
            throw new Exception("The request signature verification error.");
        }

        return true;
    }
}
