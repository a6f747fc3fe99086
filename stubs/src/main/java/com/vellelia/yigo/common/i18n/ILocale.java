/*
 * Stand-in (stubs/) for the Yigo platform's ILocale: language and country of a string lookup.
 */
package com.vellelia.yigo.common.i18n;

public interface ILocale {

	public String getLanguage();

	public String getCountry();
}
