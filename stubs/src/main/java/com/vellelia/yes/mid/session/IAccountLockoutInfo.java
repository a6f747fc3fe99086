/*
 * Stand-in (stubs/) for the Yigo platform's account lockout record (only its type is named by the callers).
 */
package com.vellelia.yes.mid.session;

public interface IAccountLockoutInfo {
}
