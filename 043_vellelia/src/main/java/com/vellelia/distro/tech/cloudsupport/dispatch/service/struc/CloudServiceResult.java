/*
 * Carries a service call's reply as two strings, the runtime class name of the returned value and
 * that value serialized as JSON, so the reply can cross a Serializable boundary and be rebuilt on
 * the other side; both fields are null when there was no value.
 */
package com.vellelia.distro.tech.cloudsupport.dispatch.service.struc;

import java.io.Serializable;

/**
 * 表示地址空间内请求结果的结构对象。
 *
 */
public class CloudServiceResult implements Serializable {

    private static final long serialVersionUID = 20190102L;

    /**
     * 返回数据对应的结果类型。
     */
    private String dataClassName;

    /**
     * 返回结果的数据（序列化为JSON格式）
     */
    private String data;

    /**
     * 获得返回数据的类型。
     *
     * @return
     */
    public String getDataClassName() {
        return dataClassName;
    }

    /**
     * 设置数据类型。
     *
     * @param dataClassName
     */
    public void setDataClassName(String dataClassName) {
        this.dataClassName = dataClassName;
    }

    /**
     * 获得数据（JSON格式）。
     *
     * @return
     */
    public String getData() {
        return data;
    }

    /**
     * 设置数据内容（JSON格式）
     *
     * @param data
     */
    public void setData(String data) {
        this.data = data;
    }

}
