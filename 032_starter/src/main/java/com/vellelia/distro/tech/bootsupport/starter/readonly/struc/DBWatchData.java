/*
 * Immutable result of a database read-only check: the status plus a reason and a description, set
 * once in the constructor and only read afterwards.
 */
package com.vellelia.distro.tech.bootsupport.starter.readonly.struc;

public class DBWatchData {

    private String reason;
    private String description;
    private DBReadOnlyStatus status;

    /**
     * Any argument may be null; the constructor stores them as given without checking.
     */
    public DBWatchData(String reason, String description, DBReadOnlyStatus status) {
        super();
        this.reason = reason;
        this.description = description;
        this.status = status;
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the status
     */
    public DBReadOnlyStatus getStatus() {
        return status;
    }
}
