// Stand-in for the Yigo platform's OperationTypes: the operation plan of a data transfer record
// ("insert", "update", "insert-or-update", "delete" in the mule.adapter.op-plan setting).
package com.vellelia.yes.dts.types;

public enum OperationTypes {
	INSERT, UPDATE, INSERT_OR_UPDATE, DELETE
}
