/*
 * Carries the snapshot built by SystemInfoService.getSystemInfo: two version strings and two lists
 * of preformatted messages, one for live requests and one for running Quartz jobs, exposed through
 * plain getters and setters.
 */
package com.vellelia.distro.tech.yigosupport.extension.system.dto;

import java.util.List;

public class SystemInfoDTO {
  private String yigoVersion;
  private String erpVersion;
  /**
   * The setter stores the list reference as passed in, and the getter returns that same reference
   * without copying.
   */
  private List<String> currentRequests;
  private List<String> executingQuartzJobs;

  public String getYigoVersion() {
    return yigoVersion;
  }

  public void setYigoVersion(String yigoVersion) {
    this.yigoVersion = yigoVersion;
  }

  public String getErpVersion() {
    return erpVersion;
  }

  public void setErpVersion(String erpVersion) {
    this.erpVersion = erpVersion;
  }

  public List<String> getCurrentRequests() {
    return currentRequests;
  }

  public void setCurrentRequests(List<String> currentRequests) {
    this.currentRequests = currentRequests;
  }

  public List<String> getExecutingQuartzJobs() {
    return executingQuartzJobs;
  }

  public void setExecutingQuartzJobs(List<String> executingQuartzJobs) {
    this.executingQuartzJobs = executingQuartzJobs;
  }

  @Override
  public String toString() {
    // The lists print through their own toString, so each message string appears in full.
    return "SystemInfoDTO{" + "yigoVersion='" + yigoVersion + '\'' + ", erpVersion='" + erpVersion + '\''
        + ", currentRequests=" + currentRequests + ", executingQuartzJobs=" + executingQuartzJobs + '}';
  }
}
