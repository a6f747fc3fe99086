// Stand-in for the Yigo platform's DefaultMetaFactory: the meta of all solutions, read at start by
// MetaSolutionLoader (see its top comment for the XML), plus the stand-in's own solution (classpath
// folder yigo-platform-standin-solution). The private field solutionEnhance is written by reflection by
// the starter parts. createMissingTables creates the tables (and columns) of the persisted data object
// tables that the database lacks.
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.commondef.MetaOperationCollection;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.form.MetaFormProfile;
import com.vellelia.yigo.meta.setting.MetaSetting;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.document.DocumentDB;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DefaultMetaFactory implements IMetaFactory {

	final Map<String, MetaDataObject> dataObjects = new TreeMap<String, MetaDataObject>(String.CASE_INSENSITIVE_ORDER);

	final Map<String, MetaForm> forms = new TreeMap<String, MetaForm>(String.CASE_INSENSITIVE_ORDER);

	private final MetaFormList formList = new MetaFormList();

	final MetaOperationCollection commonOperations = new MetaOperationCollection();

	private MetaEnhance solutionEnhance;

	private final MetaSetting setting = new MetaSetting();

	/** Reads the stand-in's own solution, then each solution in order (a later key replaces an earlier one). */
	public static DefaultMetaFactory load(List<IMetaResolverFactory> solutions) throws Exception {
		DefaultMetaFactory mf = new DefaultMetaFactory();
		MetaSolutionLoader loader = new MetaSolutionLoader(mf);
		loader.load("yigo-platform-standin-solution", MetaSolutionLoader.classpathResolver("yigo-platform-standin-solution"));
		for (IMetaResolverFactory f : solutions) {
			loader.load(f.getClass().getName(), f.newMetaResolver(""));
		}
		loader.resolveForms();
		for (MetaForm form : mf.forms.values()) {
			mf.formList.add(new MetaFormProfile(form));
		}
		return mf;
	}

	MetaEnhance enhance() {
		if (null == solutionEnhance) {
			solutionEnhance = new MetaEnhance();
		}
		return solutionEnhance;
	}

	/** Creates the missing tables and columns of every persisted table over dbm (DDL; the caller commits). */
	public void createMissingTables(IDBManager dbm) throws Throwable {
		DocumentDB.createMissingTables(dbm, dataObjects.values());
	}

	@Override
	public MetaForm getMetaForm(String formKey) {
		return null == formKey ? null : forms.get(formKey);
	}

	@Override
	public MetaDataObject getDataObject(String dataObjectKey) {
		return null == dataObjectKey ? null : dataObjects.get(dataObjectKey);
	}

	@Override
	public MetaFormList getMetaFormList() {
		return formList;
	}

	@Override
	public MetaEnhance getEnhance(String projectKey) {
		return solutionEnhance;
	}

	@Override
	public MetaSetting getSetting() {
		return setting;
	}

	@Override
	public MetaOperationCollection getCommonOperations() {
		return commonOperations;
	}
}
