// Stand-in for the Yigo platform's LoadFormData: loads the document of a form's data object by OID (or a FilterMap's OID).
package com.vellelia.yigo.mid.document;

import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.document.FilterMap;

public class LoadFormData {

	private final String formKey;

	private final Long oid;

	public LoadFormData(String formKey, Long oid) {
		this.formKey = formKey;
		this.oid = oid;
	}

	public LoadFormData(String formKey, FilterMap filterMap, Object condition, Object paras) {
		this(formKey, filterMap.getOID());
	}

	public Document load(DefaultContext ctx, Object unused) throws Throwable {
		MetaForm form = ctx.getVE().getMetaFactory().getMetaForm(formKey);
		if (null == form || null == form.getDataSource()) {
			throw new IllegalArgumentException("Form '" + formKey + "' not found or has no data source.");
		}
		return DocumentDB.load(ctx, form.getDataSource().getDataObject(), oid);
	}
}
