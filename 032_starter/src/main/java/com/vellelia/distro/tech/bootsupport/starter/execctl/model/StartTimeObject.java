/*
 * An immutable record of when one service, transaction, data-object or SQL execution began. The
 * start time is taken from System.currentTimeMillis when the object is constructed. The four
 * static factories fix the type and set instanceId: none for services, a fresh UUID for data
 * objects, and the caller's ID for the other two. isParallel is true only for TRANSACTION.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.model;

import com.vellelia.yigo.struct.document.Document;

import java.util.UUID;

/**
 * 执行开始时间对象: 记录一次服务、事务、数据对象或 SQL 执行的开始时间, 用于计算剩余执行时间.
 * 只有事务是"平行"的(按连接的 instanceId 区分), 其它类型总是参与计算.
 */
public class StartTimeObject {

    public enum StartTimeObjectType {
        SERVICE, TRANSACTION, DATAOBJECT, SQLEXECUTION
    }

    private final String instanceId;
    private final StartTimeObjectType type;
    private final String executionPoint;
    private final long startTime;

    /**
     * The constructor is private, so objects are made only through the factories. startTime is
     * taken here, at the moment of creation.
     */
    private StartTimeObject(String instanceId, StartTimeObjectType type, String executionPoint) {
        this.instanceId = instanceId;
        this.type = type;
        this.executionPoint = executionPoint;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * 服务开始时间对象, 不按实例区分(没有 instanceId)
     */
    public static StartTimeObject buildServiceStartTimeObject() {
        return new StartTimeObject(null, StartTimeObjectType.SERVICE, null);
    }

    /**
     * 数据对象开始时间对象, 其 instanceId 存入 document 的扩展数据, 以便后置处理找回
     */
    public static StartTimeObject buildDataObjectStartTimeObject(Document doc, String executionPoint) {
        // Each call makes a new random ID. It is stored in the document under this class's name,
        // so a second call on the same document replaces the first ID.
        String instanceId = UUID.randomUUID().toString();
        doc.putExpandData(StartTimeObject.class.getName(), instanceId);
        return new StartTimeObject(instanceId, StartTimeObjectType.DATAOBJECT, executionPoint);
    }

    /**
     * 事务(连接)开始时间对象, instanceId 为连接的实例 ID
     */
    public static StartTimeObject buildTransactionStartTimeObject(String instanceId) {
        return new StartTimeObject(instanceId, StartTimeObjectType.TRANSACTION, null);
    }

    /**
     * Keyed by the connection's instance ID, like a transaction. However, it is not parallel.
     */
    public static StartTimeObject buildSqlExecutionStartTimeObject(String instanceId) {
        return new StartTimeObject(instanceId, StartTimeObjectType.SQLEXECUTION, null);
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Only TRANSACTION returns true here. The other three types return false.
     */
    public boolean isParallel() {
        return StartTimeObjectType.TRANSACTION == type;
    }

    public StartTimeObjectType getType() {
        return type;
    }

    public String getExecutionPoint() {
        return executionPoint;
    }

    public long getStartTime() {
        return startTime;
    }
}
