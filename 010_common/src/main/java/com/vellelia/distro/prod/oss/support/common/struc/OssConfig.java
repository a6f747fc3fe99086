/*
 * Process-wide on/off flag for OSS support, false until setEnable is called.
 */
package com.vellelia.distro.prod.oss.support.common.struc;

public class OssConfig {
  private static boolean enable;

  public static boolean isEnable() {
    return enable;
  }

  public static void setEnable(boolean enable) {
    OssConfig.enable = enable;
  }
}
