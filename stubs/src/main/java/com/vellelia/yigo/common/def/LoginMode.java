/*
 * Stand-in (stubs/) for the Yigo platform's LoginMode: the login modes a session carries.
 */
package com.vellelia.yigo.common.def;

public class LoginMode {
}
