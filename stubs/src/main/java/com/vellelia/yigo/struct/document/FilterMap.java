// Stand-in for the Yigo platform's FilterMap: the filter a document load takes (here the document's OID).
package com.vellelia.yigo.struct.document;

public class FilterMap {

	private Long oid;

	public Long getOID() {
		return oid;
	}

	public void setOID(Long oid) {
		this.oid = oid;
	}
}
