// Stand-in for the request-signing SDK: what a provider checks a permission with.
package com.taobao.spas.sdk.common.service;

public class AuthParams {
    public String accessKey;
    public String resource;
    public String action;
    public String restrictName;
    public String version;
}
