package com.evtenia.speed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtenia.speed";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 924;
  public static final String VERSION_NAME = "3.2.41";
  public static final String BUILD_TIME = "2018-01-09T19:19:15Z";
  public static final String GIT_SHA = "34deccf";
}
