// Stand-in for the Yigo platform's MetaUtil: the shared operation (CommonDef) that a form operation refers to by RefKey.
package com.vellelia.yigo.meta.util;

import com.vellelia.yigo.meta.commondef.MetaOperation;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.form.MetaForm;

public class MetaUtil {

	/** null when the form has no operation optKey or it refers to no shared operation. */
	public static MetaOperation getRefOperation(IMetaFactory metaFactory, MetaForm metaForm, String optKey) {
		if (null == optKey || null == metaForm.getOperationCollection()) {
			return null;
		}
		MetaOperation op = metaForm.getOperationCollection().findOperation(optKey);
		if (null == op || null == op.getRefKey() || op.getRefKey().isEmpty()) {
			return null;
		}
		return metaFactory.getCommonOperations().findOperation(op.getRefKey());
	}
}
