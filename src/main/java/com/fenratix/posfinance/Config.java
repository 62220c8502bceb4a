package com.fenratix.posfinance;

public class Config {
    // the POS back end; in this checkout the stand-in in stubs/ answers for it
    public static final String URL = "http://pos-server.example:8080/";
    public static final String SHARE_PREF_LOGIN = "login";
    public static final String SHARE_PREF_TOKEN = "token";
    public static final String SHARE_PREF_NICKNAME = "nickname";
    public static final String SHARE_PREF_IMAGE = "image";
    public static final String SHARE_PREF_LICENSE = "license";
    public static final String SHARE_PREF_LANG = "language";
    public static final String SHARE_PREF_LANG_CUR = "language_current";
}
