// Stand-in for the Yigo platform's solution meta loader. It reads every *.xml file of a solution (through its
// IMetaResolver) and tells the kind by the root element; files with other roots are skipped. The XML, in full:
//
// <DataObject Key="K" Caption="" PrimaryTableKey="(main table; default: first head table)" SecondaryType="0 (3, 5 = dictionary)"
//             ProjectKey="(default: first folder of the file's path)">
//   <Table Key="T" Caption="" TableMode="Head|Detail" Persist="true|false" DBTableName="(default: Key)">
//     <Column Key="C" Caption="" DataType="Integer|Long|Varchar|Text|Date|DateTime|Numeric|Boolean|Binary (or the code)"
//             Length="255" Precision="16" Scale="2" DefaultValue="(SQL default of the column)" Persist="true"/>
//   </Table>
// </DataObject>
//   Type codes: Integer 1001, Varchar 1002, Date 1003, DateTime 1004, Numeric 1005, Binary 1006, Boolean 1007, Text 1008, Long 1010.
//   Every table gets the system columns it does not declare: OID, SOID, POID (Long), VERID, DVERID (Integer); OID is the key.
//   A Persist="false" table (a view filled by code) gets OID only.
//   A head table holds one row per document (OID = SOID = document OID); a detail table's rows have SOID = document OID.
//
// <Form Key="F" Caption="" FormType="0">
//   <DataSource RefObjectKey="K"/>                      (or a <DataObject> inside <DataSource>)
//   <OperationCollection>
//     <Operation Key="Save" Caption="" NeedAccessLog="true" RefKey="(key of a CommonDef operation)"/>
//     <OperationCollection Key="..."> ... </OperationCollection>
//   </OperationCollection>
//   <Component Key="" Caption="" ControlType="206" TableKey="T" ColumnKey="C" ItemKey="(dictionary)" NeedAccessLog="true"/>
//   <GridCell  Key="" Caption="" CellType="206"    TableKey="T" ColumnKey="C" ItemKey="" NeedAccessLog=""/>
// </Form>
//   Component/GridCell may stand anywhere below Form. Type 206 (or "Dict") is a dictionary (MetaDictProperties with
//   ItemKey), 200 (or "Button") a button; NeedAccessLog gives MetaButtonProperties.
//
// <CommonDef><OperationCollection> <Operation .../> </OperationCollection></CommonDef>   (shared operations for RefKey)
//
// <Enhance>                                            (wrapper elements around the entries are allowed)
//   <ExtService Name="" Impl="(class)" Description=""/>
//   <StartListener Impl="(IStartListener class)"/>
//   <ScheduleJob Key="" Impl="(DefaultScheduleJob class)" Cron="0 0/5 * * * ?" Enable="true">
//     <Para Key="" Value=""/>
//   </ScheduleJob>
//   <MidProcess Key="" Impl="(IMidProcess class)"/>
// </Enhance>
package com.vellelia.yigo.meta.factory;

import com.vellelia.yigo.meta.base.IMetaResolver;
import com.vellelia.yigo.meta.commondef.MetaOperation;
import com.vellelia.yigo.meta.commondef.MetaOperationCollection;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.enhance.MetaEnhance;
import com.vellelia.yigo.meta.enhance.MetaMidProcess;
import com.vellelia.yigo.meta.enhance.MetaScheduleJob;
import com.vellelia.yigo.meta.enhance.MetaService;
import com.vellelia.yigo.meta.enhance.MetaStartListener;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.component.MetaComponent;
import com.vellelia.yigo.meta.form.component.control.properties.MetaButtonProperties;
import com.vellelia.yigo.meta.form.component.control.properties.MetaDictProperties;
import com.vellelia.yigo.meta.form.component.grid.MetaGridCell;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MetaSolutionLoader {

	private static final Logger log = LoggerFactory.getLogger(MetaSolutionLoader.class);

	private final DefaultMetaFactory mf;

	MetaSolutionLoader(DefaultMetaFactory mf) {
		this.mf = mf;
	}

	/** A resolver over a classpath folder (used for the stand-in's own solution). */
	static IMetaResolver classpathResolver(String folder) {
		return new IMetaResolver() {
			private final PathMatchingResourcePatternResolver r = new PathMatchingResourcePatternResolver();

			@Override
			public InputStream read(String path) throws Exception {
				Resource res = r.getResource("classpath:" + folder + "/" + path);
				return res.exists() ? res.getInputStream() : null;
			}

			@Override
			public List<String> list(String sub) throws Exception {
				List<String> result = new ArrayList<String>();
				Resource root = r.getResource("classpath:" + folder + "/");
				if (!root.exists()) {
					return result;
				}
				String rootUrl = root.getURL().toString();
				for (Resource res : r.getResources("classpath*:" + folder + "/" + sub + "**/*.xml")) {
					String url = res.getURL().toString();
					if (url.startsWith(rootUrl)) {
						result.add(url.substring(rootUrl.length()));
					}
				}
				return result;
			}
		};
	}

	void load(String name, IMetaResolver resolver) throws Exception {
		int count = 0;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		for (String path : resolver.list("")) {
			if (!path.toLowerCase().endsWith(".xml")) {
				continue;
			}
			Element root;
			try (InputStream in = resolver.read(path)) {
				if (null == in) {
					continue;
				}
				root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
			} catch (Exception e) {
				throw new IllegalStateException("Solution '" + name + "': cannot read '" + path + "': " + e.getMessage(), e);
			}
			String project = path.contains("/") ? path.substring(0, path.indexOf('/')) : "";
			switch (root.getTagName()) {
			case "DataObject":
				readDataObject(root, project);
				break;
			case "Form":
				readForm(root, project);
				break;
			case "CommonDef":
				readOperations(root, mf.commonOperations);
				break;
			case "Enhance":
				readEnhance(root);
				break;
			default:
				continue;
			}
			count++;
		}
		log.info("Solution '{}': {} meta files read.", name, count);
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static int intAttr(Element e, String name, int def) {
		String v = attr(e, name);
		return null == v || v.isEmpty() ? def : Integer.parseInt(v.trim());
	}

	private static boolean boolAttr(Element e, String name, boolean def) {
		String v = attr(e, name);
		return null == v || v.isEmpty() ? def : Boolean.parseBoolean(v.trim());
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Element> descendants(Element e, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nl = e.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			result.add((Element) nl.item(i));
		}
		return result;
	}

	static int dataType(String v) {
		if (null == v || v.isEmpty()) {
			return 1002;
		}
		switch (v.trim().toLowerCase()) {
		case "integer": case "int": return 1001;
		case "varchar": case "string": return 1002;
		case "date": return 1003;
		case "datetime": return 1004;
		case "numeric": case "decimal": return 1005;
		case "binary": return 1006;
		case "boolean": return 1007;
		case "text": return 1008;
		case "long": return 1010;
		default: return Integer.parseInt(v.trim());
		}
	}

	private static final String[][] SYSTEM_COLUMNS = { { "OID", "1010" }, { "SOID", "1010" }, { "POID", "1010" },
			{ "VERID", "1001" }, { "DVERID", "1001" } };

	private MetaDataObject readDataObject(Element e, String project) {
		MetaDataObject mdo = new MetaDataObject();
		mdo.setKey(attr(e, "Key"));
		mdo.setCaption(attr(e, "Caption"));
		mdo.setProjectKey(null != attr(e, "ProjectKey") ? attr(e, "ProjectKey") : project);
		mdo.setSecondaryType(intAttr(e, "SecondaryType", 0));
		mdo.setMainTableKey(attr(e, "PrimaryTableKey"));
		for (Element te : descendants(e, "Table")) {
			MetaTable t = new MetaTable();
			t.setKey(attr(te, "Key"));
			t.setCaption(attr(te, "Caption"));
			t.setHead(!"Detail".equalsIgnoreCase(attr(te, "TableMode")));
			t.setPersist(boolAttr(te, "Persist", true));
			t.setDBTableName(attr(te, "DBTableName"));
			for (String[] sc : SYSTEM_COLUMNS) {
				if (null == findColumn(te, sc[0]) && (t.isPersist() || "OID".equals(sc[0]))) {
					MetaColumn c = new MetaColumn();
					c.setKey(sc[0]);
					c.setCaption(sc[0]);
					c.setDataType(Integer.parseInt(sc[1]));
					t.add(c);
				}
			}
			for (Element ce : children(te, "Column")) {
				MetaColumn c = new MetaColumn();
				c.setKey(attr(ce, "Key"));
				c.setCaption(attr(ce, "Caption"));
				c.setDataType(dataType(attr(ce, "DataType")));
				c.setLength(intAttr(ce, "Length", 255));
				c.setPrecision(intAttr(ce, "Precision", 16));
				c.setScale(intAttr(ce, "Scale", 2));
				c.setDefaultValue(attr(ce, "DefaultValue"));
				c.setPersist(boolAttr(ce, "Persist", true));
				t.add(c);
			}
			mdo.getTableCollection().add(t);
		}
		mf.dataObjects.put(mdo.getKey(), mdo);
		return mdo;
	}

	private static Element findColumn(Element table, String key) {
		for (Element ce : children(table, "Column")) {
			if (key.equalsIgnoreCase(attr(ce, "Key"))) {
				return ce;
			}
		}
		return null;
	}

	private void readForm(Element e, String project) {
		MetaForm form = new MetaForm();
		form.setKey(attr(e, "Key"));
		form.setCaption(attr(e, "Caption"));
		form.setFormType(intAttr(e, "FormType", 0));
		for (Element dse : children(e, "DataSource")) {
			MetaDataSource ds = new MetaDataSource();
			ds.setRefObjectKey(attr(dse, "RefObjectKey"));
			for (Element doe : children(dse, "DataObject")) {
				MetaDataObject mdo = readDataObject(doe, project);
				ds.setDataObject(mdo);
				if (null == ds.getRefObjectKey()) {
					ds.setRefObjectKey(mdo.getKey());
				}
			}
			form.setDataSource(ds);
		}
		for (Element oce : children(e, "OperationCollection")) {
			MetaOperationCollection ops = new MetaOperationCollection();
			readOperations(oce, ops);
			form.setOperationCollection(ops);
		}
		for (Element ce : descendants(e, "Component")) {
			MetaComponent c = new MetaComponent();
			c.setKey(attr(ce, "Key"));
			c.setCaption(attr(ce, "Caption"));
			c.setControlType(controlType(attr(ce, "ControlType")));
			c.setTableKey(attr(ce, "TableKey"));
			c.setColumnKey(attr(ce, "ColumnKey"));
			c.setProperties(properties(ce, c.getControlType()));
			form.getComponents().add(c);
		}
		for (Element ce : descendants(e, "GridCell")) {
			MetaGridCell c = new MetaGridCell();
			c.setKey(attr(ce, "Key"));
			c.setCaption(attr(ce, "Caption"));
			c.setCellType(controlType(attr(ce, "CellType")));
			c.setTableKey(attr(ce, "TableKey"));
			c.setColumnKey(attr(ce, "ColumnKey"));
			c.setProperties(properties(ce, c.getCellType()));
			form.getGridCells().add(c);
		}
		mf.forms.put(form.getKey(), form);
	}

	private static int controlType(String v) {
		if (null == v || v.isEmpty()) {
			return 0;
		}
		switch (v.trim().toLowerCase()) {
		case "button": return 200;
		case "dict": return 206;
		default: return Integer.parseInt(v.trim());
		}
	}

	private static com.vellelia.yigo.meta.base.AbstractMetaObject properties(Element e, int type) {
		if (206 == type) {
			MetaDictProperties p = new MetaDictProperties();
			p.setItemKey(attr(e, "ItemKey"));
			return p;
		}
		if (200 == type || e.hasAttribute("NeedAccessLog")) {
			MetaButtonProperties p = new MetaButtonProperties();
			p.setNeedAccessLog(boolAttr(e, "NeedAccessLog", false));
			return p;
		}
		return null;
	}

	private static void readOperations(Element e, MetaOperationCollection into) {
		for (Node n = e.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element ce = (Element) n;
			if ("Operation".equals(ce.getTagName())) {
				MetaOperation op = new MetaOperation();
				op.setKey(attr(ce, "Key"));
				op.setCaption(attr(ce, "Caption"));
				op.setNeedAccessLog(boolAttr(ce, "NeedAccessLog", false));
				op.setRefKey(attr(ce, "RefKey"));
				into.add(op);
			} else if ("OperationCollection".equals(ce.getTagName())) {
				MetaOperationCollection sub = new MetaOperationCollection();
				sub.setKey(attr(ce, "Key"));
				sub.setCaption(attr(ce, "Caption"));
				readOperations(ce, sub);
				into.add(sub);
			}
		}
	}

	private void readEnhance(Element e) {
		MetaEnhance enhance = mf.enhance();
		for (Element se : descendants(e, "ExtService")) {
			MetaService s = new MetaService();
			s.setName(attr(se, "Name"));
			s.setImpl(attr(se, "Impl"));
			s.setDescription(attr(se, "Description"));
			enhance.getMetaExtService().add(s);
		}
		for (Element le : descendants(e, "StartListener")) {
			MetaStartListener l = new MetaStartListener();
			l.setImpl(attr(le, "Impl"));
			enhance.getStartListener().add(l);
		}
		for (Element je : descendants(e, "ScheduleJob")) {
			MetaScheduleJob j = new MetaScheduleJob();
			j.setKey(attr(je, "Key"));
			j.setImpl(attr(je, "Impl"));
			j.setCron(attr(je, "Cron"));
			j.setEnable(boolAttr(je, "Enable", true));
			for (Element pe : children(je, "Para")) {
				j.getParas().put(attr(pe, "Key"), attr(pe, "Value"));
			}
			enhance.getScheduleJob().add(j);
		}
		for (Element pe : descendants(e, "MidProcess")) {
			MetaMidProcess p = new MetaMidProcess();
			p.setKey(attr(pe, "Key"));
			p.setImpl(attr(pe, "Impl"));
			enhance.getMidProcess().add(p);
		}
	}

	/** Points each form's data source at its data object (after every solution is read). */
	void resolveForms() {
		for (MetaForm form : mf.forms.values()) {
			MetaDataSource ds = form.getDataSource();
			if (null != ds && null == ds.getDataObject() && null != ds.getRefObjectKey()) {
				MetaDataObject mdo = mf.dataObjects.get(ds.getRefObjectKey());
				if (null == mdo) {
					log.warn("Form '{}': data object '{}' not found.", form.getKey(), ds.getRefObjectKey());
				}
				ds.setDataObject(mdo);
			}
		}
	}
}
