/*
 * Describes one push task: the target agent, the recipient, the text, the card title and URL for
 * card pushes, and an oid that neither factory sets. The factories set pushType, and
 * WxCpPushMsgUtil reads it to choose the send call. A value of 1 sends a text card and any other
 * value sends plain text.
 */
package com.vellelia.distro.prod.wechat.cp.struc;

public class WxCpMsgTaskVo {
    private Long oid;
    private String message;
    private String toUser;
    /**
     * 0 is plain text and 1 is a text card. WxCpPushMsgUtil compares this value with 1 after
     * unboxing it, so it must be set before sending.
     */
    private Integer pushType;
    private String cardUrl;
    private String cardTitle;
    private Integer agentID;


    public Long getOid() {
        return oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Integer getPushType() {
        return pushType;
    }

    public void setPushType(Integer pushType) {
        this.pushType = pushType;
    }

    public String getCardUrl() {
        return cardUrl;
    }

    public void setCardUrl(String cardUrl) {
        this.cardUrl = cardUrl;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public Integer getAgentID() {
        return agentID;
    }

    public void setAgentID(Integer agentID) {
        this.agentID = agentID;
    }

    /**
     * Plain text task: pushType is 0 and the card fields stay null.
     */
    public static WxCpMsgTaskVo build(Integer appAgentId, String toUser, String message) {
        WxCpMsgTaskVo vo = new WxCpMsgTaskVo();
        vo.setAgentID(appAgentId);
        vo.setToUser(toUser);
        vo.setMessage(message);
        vo.setPushType(0);
        return vo;
    }

    /**
     * Card task: it starts from the text task, so message becomes the card description, then it
     * sets the URL and title and raises pushType to 1.
     */
    public static WxCpMsgTaskVo build(Integer appAgentId, String toUser, String message, String title, String toUrl) {
        WxCpMsgTaskVo vo = build(appAgentId, toUser, message);
        vo.setCardUrl(toUrl);
        vo.setCardTitle(title);
        vo.setPushType(1);
        return vo;
    }
}
