/*
 * Immutable reply carrying a request id, a success flag and an error message, all fixed at
 * construction and read through getters.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

public class LockDataResponseMessage {
  private final String requestId;
  private final boolean successd;
  private final String errMsg;

  public String getRequestId() {
    return requestId;
  }

  public boolean isSuccessd() {
    return successd;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public LockDataResponseMessage(String requestId, boolean successd, String errMsg) {
    this.requestId = requestId;
    this.successd = successd;
    this.errMsg = errMsg;
  }
}
