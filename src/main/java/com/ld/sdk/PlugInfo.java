/*
 * Holds plugin version and download fields that PlugManager fills from JSON.
 */
package com.ld.sdk;

/**
 * 账号插件版本信息类
 **/
public class PlugInfo {

    public int versionCode;

    public String versionName;

    public String downloadUrl;

    public String md5;

    public int miniVersionCode;

    public int maxVersionCode;

}
