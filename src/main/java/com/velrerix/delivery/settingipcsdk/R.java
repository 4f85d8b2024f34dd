package com.velrerix.delivery.settingipcsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
