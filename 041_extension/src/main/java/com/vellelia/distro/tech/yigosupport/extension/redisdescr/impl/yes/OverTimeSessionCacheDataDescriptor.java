/*
 * Describes the timed-out user session cache for display. All keys share one fixed label, each
 * hash key is labelled as a client id, and each session is rendered as a single line of its
 * fields.
 */
package com.vellelia.distro.tech.yigosupport.extension.redisdescr.impl.yes;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DescrFormat;
import com.vellelia.base.bokebase.rediscache.struct.ValueDescription;
import com.vellelia.yigo.mid.session.ISessionInfo;

/**
 * 功能描述: 超时用户会话
 */
public class OverTimeSessionCacheDataDescriptor implements IDataDescriber<ISessionInfo> {

    @Override
    public ValueDescription describeData(String key, ISessionInfo value) {
        ValueDescription valueDescription = new ValueDescription();
        // Builds OperatorID=..., ClientID=..., IP=..., Mode=..., ClusterID=..., TicketID=...,
        // RoleIDList=... in that order; a null session yields a null description.
        String desc = null == value ? null
                : "OperatorID=" + value.getOperatorID() + ", ClientID=" + value.getClientID() + ", IP=" + value.getIP()
                        + ", Mode=" + value.getMode() + ", ClusterID=" + value.getClusterID() + ", TicketID="
                        + value.getTicketID() + ", RoleIDList=" + value.getRoleIDList();
        valueDescription.setDescription(desc);
        valueDescription.setFormat(DescrFormat.PLAIN);
        return valueDescription;
    }

    public String describeKey(String key) {
        return "超时用户会话";
    }

    @Override
    public String describeHashKey(String key, String hashKey, ISessionInfo value) {
        // The hash key is the client id
        return "ClientID: " + hashKey;
    }
}
