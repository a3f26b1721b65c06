// Stand-in for the request-signing SDK: what a provider checks a signature with.
package com.taobao.spas.sdk.common.service;

public class SignParams {
    public String signature;
    public String accessKey;
    public String data;
    public String restrictName;
    public String version;
}
