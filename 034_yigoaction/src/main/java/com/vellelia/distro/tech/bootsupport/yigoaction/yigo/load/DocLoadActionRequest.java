/*
 * Holds the OID of the document that DocloadActionProcessor loads.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.load;

public class DocLoadActionRequest {

    private long OID;

    public long getOID() {
        return OID;
    }

    public void setOID(long OID) {
        this.OID = OID;
    }

}
