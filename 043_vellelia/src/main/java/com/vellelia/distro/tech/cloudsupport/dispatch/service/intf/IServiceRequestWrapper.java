package com.vellelia.distro.tech.cloudsupport.dispatch.service.intf;

import org.json.JSONObject;

/**
 * Holds one service request: client id, host, port, ip, mode, context name, language, locale and
 * named parameters. It converts to and from JSON. The reply service fills a wrapper with formJSON
 * before auth and local processing, and transformServiceRequest yields the type T form.
 */
public interface IServiceRequestWrapper<T> {

  public T transformServiceRequest() throws Throwable;

  public String getClientID();

  public void setClientID(String clientID);

  public String getHost();

  public void setHost(String host);

  public String getPort();

  public void setPort(String port);

  public int getMode();

  public void setMode(int mode);

  public String getIp();

  public void setIp(String ip);

  public String getContextName();

  public void setContextName(String contextName);

  public String getLanguage();

  public void setLanguage(String language);

  public String getLocale();

  public void setLocale(String locale);

  public Object getParameter(String key);

  public void putParameter(String key, Object value);

  public void formJSON(JSONObject jsonObject) throws Throwable;

  public JSONObject toJSON() throws Throwable;
}
