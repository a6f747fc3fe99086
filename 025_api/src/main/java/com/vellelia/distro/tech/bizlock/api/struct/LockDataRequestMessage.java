/*
 * Request message with two shapes: the three-argument constructor builds a tag-condition request
 * with every lock-specific field null, while the long constructor builds a single-lock request
 * with tagsCondition null. Apart from expireTimeMs, which its setter can change, every field is
 * fixed at construction, and arrays are stored as passed without copying.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

public class LockDataRequestMessage {
  private final String requestId;
  private final String method;
  private final String lockType;
  private final String[] shareModel;
  private final String[] tagValues;
  private final int[] pkGroups;
  private final int[] searchIndexGroups;
  private final int[] reentrantGroups;
  /**
   * Stays 0 in tag-condition requests, since that constructor does not set it.
   */
  private long expireTimeMs = 0;
  private final String[][] tagsCondition;
  private final String[] additionInfo;

  public String getRequestId() {
    return requestId;
  }

  public String getMethod() {
    return method;
  }

  public String getLockType() {
    return lockType;
  }

  public String[] getTagValues() {
    return tagValues;
  }

  public int[] getPkGroups() {
    return pkGroups;
  }

  public int[] getSearchIndexGroups() {
    return searchIndexGroups;
  }

  public int[] getReentrantGroups() {
    return reentrantGroups;
  }

  public long getExpireTimeMs() {
    return expireTimeMs;
  }

  public String[][] getTagsCondition() {
    return tagsCondition;
  }

  public String[] getShareModel() {
    return shareModel;
  }

  public void setExpireTimeMs(long expireTimeMs) {
    this.expireTimeMs = expireTimeMs;
  }

  public String[] getAdditionInfo() {
    return additionInfo;
  }

  public LockDataRequestMessage(String requestId, String method, String[][] tagsCondition) {
    this.requestId = requestId;
    this.method = method;
    // 全部置空
    this.lockType = null;
    this.shareModel = null;
    this.tagValues = null;
    this.pkGroups = null;
    this.searchIndexGroups = null;
    this.reentrantGroups = null;
    this.tagsCondition = tagsCondition;
    this.additionInfo = null;
  }

  /**
   * Note the parameter order: reentrantGroups comes before searchIndexGroups, unlike the field
   * order. When no additionInfo is passed, the varargs give an empty array, not the null the other
   * constructor stores.
   */
  public LockDataRequestMessage(String requestId, String method, String lockType, int[] pkGroups, int[] reentrantGroups, int[] searchIndexGroups, long expireTimeMs,
                                String[] tagValues, String[] shareModel, String... additionInfo) {
    this.requestId = requestId;
    this.method = method;
    this.lockType = lockType;
    this.tagValues = tagValues;
    this.pkGroups = pkGroups;
    this.reentrantGroups = reentrantGroups;
    this.searchIndexGroups = searchIndexGroups;
    this.expireTimeMs = expireTimeMs;
    this.tagsCondition = null;
    this.shareModel = shareModel;
    this.additionInfo = additionInfo;
  }
}
