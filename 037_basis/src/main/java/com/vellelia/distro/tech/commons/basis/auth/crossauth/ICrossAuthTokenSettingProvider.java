/*
 * Supplies a caller's token setting by caller id; returning null makes CrossAuthUtil try the next
 * provider.
 */
package com.vellelia.distro.tech.commons.basis.auth.crossauth;

public interface ICrossAuthTokenSettingProvider {

	public CrossAuthTokenSetting getAuthTokenSetting(String callerId);
	
}
