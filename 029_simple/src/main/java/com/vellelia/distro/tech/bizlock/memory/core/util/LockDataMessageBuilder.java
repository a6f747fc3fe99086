/*
 * Encodes lock requests and replies as JSON with fastjson and decodes them again, and builds
 * request ids whose first segment is the operation name. A lock-level request carries the type,
 * the tag values, the tag positions of each option and the expiry. A tag-condition request carries
 * only the condition matrix, and parseMsgStr tells the two apart by the tagsCondition key. One
 * process-wide counter keeps the ids built in a process distinct.
 */
package com.vellelia.distro.tech.bizlock.memory.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockDataRequestMessage;
import com.vellelia.distro.tech.bizlock.api.struct.LockDataResponseMessage;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 锁请求/应答报文的编解码。请求报文是 LockDataRequestMessage 的 JSON，应答报文是
 * LockDataResponseMessage 的 JSON；HTTP 与 socket 两种客户端及锁服务共用。
 */
public class LockDataMessageBuilder {

    public static final String ID_SEPARATOR = "-";

    /**
     * AtomicLong, so concurrent callers never draw the same number; the first id gets 1.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * 请求号以操作名开头，并带一个本进程内唯一的序号，例如 ACQUIRE-order-1001-u1-17
     */
    public static String buildRequestId(String lockType, String op, String[] tagValues, int[] pkGroups, int[] reentrantGroups) {
        // Segments are joined with '-', so a lock type or tag value that contains '-' still leaves
        // op as the first segment, which is all that getRequestOp reads.
        return String.join(ID_SEPARATOR, op, lockType, pickValues(tagValues, pkGroups), pickValues(tagValues, reentrantGroups),
                String.valueOf(SEQUENCE.incrementAndGet()));
    }

    public static String buildRequestId(String name) {
        return name + ID_SEPARATOR + SEQUENCE.incrementAndGet();
    }

    /**
     * 请求号中的操作名（socket 报文靠它区分 RELEASE 与 FORCERELEASE）
     */
    public static String getRequestOp(String requestId) {
        // Returns the text before the first '-'; an id with no '-' makes indexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        return requestId.substring(0, requestId.indexOf(ID_SEPARATOR));
    }

    /**
     * 取出指定下标的标签值，以 ; 连接
     */
    public static String pickValues(String[] tagValues, int[] positions) {
        StringBuilder str = new StringBuilder();
        // Null positions give an empty string, and a position outside tagValues throws
        // ArrayIndexOutOfBoundsException; for example, tags [a, b, c] with positions [2, 0] give
        // c, the separator, then a.
        for (int i = 0; null != positions && i < positions.length; i++) {
            if (i > 0) {
                str.append(LockOptionTool.CONN_SEPARATOR);
            }
            str.append(tagValues[positions[i]]);
        }
        return str.toString();
    }

    public static String buildRequestAcquireLockMsg(String requestId, String lockType, String shareModel, String[] tagValues,
            Map<TagOptionTypeEnum, int[]> tagOptionMap, long expireTimeMs, String... additionInfo) {
        return buildLockMsg(requestId, "ACQUIRE", lockType, shareModel, tagValues, tagOptionMap, expireTimeMs, additionInfo);
    }

    public static String buildRequestReleaseLockMsg(String requestId, String lockType, String shareModel, String[] tagValues,
            Map<TagOptionTypeEnum, int[]> tagOptionMap) {
        // A release has no expiry, so 0 is sent in that field.
        return buildLockMsg(requestId, "RELEASE", lockType, shareModel, tagValues, tagOptionMap, 0);
    }

    public static String buildRequestRenewLockMsg(String requestId, String lockType, String shareModel, String[] tagValues,
            Map<TagOptionTypeEnum, int[]> tagOptionMap, long expireTimeMs) {
        return buildLockMsg(requestId, "RENEW", lockType, shareModel, tagValues, tagOptionMap, expireTimeMs);
    }

    /**
     * tagStr 形如 a,b;;c ：; 分隔标签位置，, 分隔可选值，空组表示任意值
     */
    public static String buildRequestReleaseByTagsMsg(String requestId, String method, String tagStr) {
        // The limit -1 keeps trailing empty groups: a,b;;c gives [[a, b], [], [c]], and a trailing
        // separator adds one more any-value group.
        String[] groups = tagStr.split(LockOptionTool.CONN_SEPARATOR, -1);
        String[][] tagsCondition = new String[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            // An empty group becomes a zero-length array, which LockCore.matches treats as
            // accepting any value.
            tagsCondition[i] = groups[i].isEmpty() ? new String[0] : groups[i].split(",", -1);
        }
        return JSON.toJSONString(new LockDataRequestMessage(requestId, method, tagsCondition));
    }

    private static String buildLockMsg(String requestId, String method, String lockType, String shareModel, String[] tagValues,
            Map<TagOptionTypeEnum, int[]> tagOptionMap, long expireTimeMs, String... additionInfo) {
        // An option missing from tagOptionMap is sent as a null array, and shareModel is expanded
        // from its string form into name/value pairs.
        return JSON.toJSONString(new LockDataRequestMessage(requestId, method, lockType, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY),
                tagOptionMap.get(TagOptionTypeEnum.REENTRANT), tagOptionMap.get(TagOptionTypeEnum.SEARCH), expireTimeMs, tagValues,
                LockOptionTool.parseShareModel(shareModel), additionInfo));
    }

    public static LockDataRequestMessage parseMsgStr(String msg) throws BizLockProcessException {
        try {
            JSONObject json = JSON.parseObject(msg);
            // A message is taken as a condition request by the tagsCondition key alone; any other
            // message is read as a lock request.
            if (json.containsKey("tagsCondition")) {
                return new LockDataRequestMessage(json.getString("requestId"), json.getString("method"),
                        json.getObject("tagsCondition", String[][].class));
            }
            // A missing additionInfo becomes an empty array, and a missing expireTimeMs reads as 0
            // through getLongValue.
            return new LockDataRequestMessage(json.getString("requestId"), json.getString("method"), json.getString("lockType"),
                    json.getObject("pkGroups", int[].class), json.getObject("reentrantGroups", int[].class),
                    json.getObject("searchIndexGroups", int[].class), json.getLongValue("expireTimeMs"),
                    json.getObject("tagValues", String[].class), json.getObject("shareModel", String[].class),
                    json.containsKey("additionInfo") ? json.getObject("additionInfo", String[].class) : new String[0]);
        } catch (RuntimeException e) {
            // RuntimeException is caught, so malformed JSON or a mistyped field reaches the caller
            // as a BizLockProcessException that carries the raw message.
            throw new BizLockProcessException("锁请求报文格式错误: " + msg, e);
        }
    }

    public static String buildResponseMsg(String requestId, boolean successd, String errMsg) {
        return JSON.toJSONString(new LockDataResponseMessage(requestId, successd, errMsg));
    }

    public static LockDataResponseMessage parseResponseMsg(String msgStr) {
        // getBooleanValue reads a missing successd as false, so such a reply counts as a failure.
        JSONObject json = JSON.parseObject(msgStr);
        return new LockDataResponseMessage(json.getString("requestId"), json.getBooleanValue("successd"), json.getString("errMsg"));
    }
}
