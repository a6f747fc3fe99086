/*
 * Stand-in (stubs/) for the Yigo platform's account lockout record (only its type is named by the callers).
 */
package com.vellelia.yes.mid.session;

import java.io.Serializable;

public class AccountLockoutInfo implements IAccountLockoutInfo, Serializable {
	private static final long serialVersionUID = 1L;
}
