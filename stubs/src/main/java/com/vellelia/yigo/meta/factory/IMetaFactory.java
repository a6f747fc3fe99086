// Stand-in for the Yigo platform's IMetaFactory: the meta of all loaded solutions (forms, data objects, Enhance, settings).
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.commondef.MetaOperationCollection;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.setting.MetaSetting;

public interface IMetaFactory {

	/** null when no solution has that form. */
	MetaForm getMetaForm(String formKey);

	/** null when no solution has that data object. */
	MetaDataObject getDataObject(String dataObjectKey);

	MetaFormList getMetaFormList();

	/** The Enhance of all solutions (the project key is not used); null when none has one. */
	MetaEnhance getEnhance(String projectKey);

	MetaSetting getSetting();

	/** The shared operations of the solutions' CommonDef files. */
	MetaOperationCollection getCommonOperations();
}
