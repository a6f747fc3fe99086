/*
 * Stand-in (stubs/) for the Yigo platform's DefaultLocale.
 */
package com.vellelia.yigo.common.i18n;

public class DefaultLocale implements ILocale {
	private final String language;
	private final String country;

	public DefaultLocale(String language, String country) {
		this.language = language;
		this.country = country;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public String getCountry() {
		return country;
	}
}
