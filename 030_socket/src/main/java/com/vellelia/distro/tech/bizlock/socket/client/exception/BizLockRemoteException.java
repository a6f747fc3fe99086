package com.vellelia.distro.tech.bizlock.socket.client.exception;

/**
 * Unchecked failure raised by ClientTool.sendMsg when the server reports a request as failed, the
 * request cannot be written or no reply comes in time.
 */
public class BizLockRemoteException extends RuntimeException {

  public BizLockRemoteException(String descr) {
    super(descr);
  }

}
