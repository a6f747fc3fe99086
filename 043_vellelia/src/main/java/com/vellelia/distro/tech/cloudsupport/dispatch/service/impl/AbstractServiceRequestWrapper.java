/*
 * Holds the fields of a service request (client, host, port, mode, ip, context name, language,
 * locale and a parameter map) as plain values, and copies them to and from one org.json object
 * under the KEY_* names. formJSON overwrites every field from a given object, and toJSON builds a
 * new object, so toJSON followed by formJSON on another wrapper reproduces the same values.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.impl;

import com.vellelia.distro.tech.cloudsupport.dispatch.service.intf.IServiceRequestWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 服务请求的 POJO 形式，JSON 格式与平台 IServiceRequest.toJSON()/formJSON() 相同，
 * 子类只需把它转换为具体的请求对象。
 */
public abstract class AbstractServiceRequestWrapper<T> implements IServiceRequestWrapper<T> {

    public static final String KEY_CLIENT_ID = "clientID";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_MODE = "mode";
    public static final String KEY_IP = "ip";
    public static final String KEY_CONTEXT_NAME = "contextName";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_PARAMETERS = "parameters";

    private String clientID;
    private String host;
    private String port;
    private int mode;
    private String ip;
    private String contextName;
    private String language;
    private String locale;
    /**
     * Keeps insertion order, and a put with a key already present replaces its value. The field is
     * final, so the map is cleared and refilled but never replaced.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    @Override
    public String getClientID() {
        return clientID;
    }

    @Override
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String getContextName() {
        return contextName;
    }

    @Override
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public Object getParameter(String key) {
        return parameters.get(key);
    }

    @Override
    public void putParameter(String key, Object value) {
        parameters.put(key, value);
    }

    @Override
    public void formJSON(JSONObject jsonObject) throws Throwable {
        // With a null default, optString leaves a field null when the key is absent or holds JSON
        // null. A non-string value comes back as its text, so a numeric port 8080 becomes "8080".
        this.clientID = jsonObject.optString(KEY_CLIENT_ID, null);
        this.host = jsonObject.optString(KEY_HOST, null);
        this.port = jsonObject.optString(KEY_PORT, null);
        // optInt gives 0 when the key is absent or not a number, so a missing mode reads as 0.
        this.mode = jsonObject.optInt(KEY_MODE);
        this.ip = jsonObject.optString(KEY_IP, null);
        this.contextName = jsonObject.optString(KEY_CONTEXT_NAME, null);
        this.language = jsonObject.optString(KEY_LANGUAGE, null);
        this.locale = jsonObject.optString(KEY_LOCALE, null);
        // Cleared first so that keys left by an earlier formJSON or putParameter do not survive.
        // With no parameters object, the map ends empty.
        this.parameters.clear();
        JSONObject paras = jsonObject.optJSONObject(KEY_PARAMETERS);
        if (null != paras) {
            for (String key : paras.keySet()) {
                // Values are stored as org.json returns them, so nested objects and arrays stay
                // JSONObject or JSONArray.
                this.parameters.put(key, paras.get(key));
            }
        }
    }

    @Override
    public JSONObject toJSON() throws Throwable {
        JSONObject json = new JSONObject();
        // In org.json, put with a null value removes the key, so null fields are left out and
        // formJSON reads them back as null.
        json.put(KEY_CLIENT_ID, clientID);
        json.put(KEY_HOST, host);
        json.put(KEY_PORT, port);
        // Mode is an int and is always written, 0 included.
        json.put(KEY_MODE, mode);
        json.put(KEY_IP, ip);
        json.put(KEY_CONTEXT_NAME, contextName);
        json.put(KEY_LANGUAGE, language);
        json.put(KEY_LOCALE, locale);
        json.put(KEY_PARAMETERS, new JSONObject(parameters));
        return json;
    }
}
