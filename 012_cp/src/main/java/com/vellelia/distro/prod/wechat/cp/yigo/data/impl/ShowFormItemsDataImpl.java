/*
 * Mid-tier process that lists form metadata as a two-column DataTable of keys and captions,
 * filtered by the optional FormKey, FormName and FormType parameters. It walks every form profile,
 * loads each form and records its caption. It keeps the key only if all the given filters pass,
 * then sorts the kept keys and turns them into rows.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.data.impl;

import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.MetaFormList;
import com.vellelia.yigo.meta.form.MetaFormProfile;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.extend.IMidProcess;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ShowFormItemsDataImpl implements IMidProcess<DefaultContext> {

	@Override
	public Object process(DefaultContext context) throws Throwable {
		MetaFormList metaFormProfiles = context.getVE().getMetaFactory().getMetaFormList();

		String formKey = null;
		String formName = null;
		// "-1" means no type filter; type keeps this value when FormType is absent or is the
		// literal string "null".
		String type = "-1";

		if (context.getPara("FormKey") != null) {
			formKey = context.getPara("FormKey").toString();
		}

		if (context.getPara("FormName") != null) {
			formName = context.getPara("FormName").toString();
		}

		if (context.getPara("FormType") != null && !context.getPara("FormType").toString().equals("null")) {
			type = context.getPara("FormType").toString();
		}

		// 记录查询到的标识以及标题

		Map<String, String> map = new HashMap<String, String>();
		// The map holds the caption of every form, matched or not, while this list holds only the
		// matching keys.
		List<String> list = new ArrayList<String>();

		// Pattern.quote makes the user's text literal, so "a.b" matches only a real dot. (?i)
		// makes the key test case-insensitive, so "wx" matches "WX_User", while the caption test
		// below stays case-sensitive.
		String keyRegex = "^((?i).*" + Pattern.quote(String.valueOf(formKey)) + ".*)$";
		String nameRegex = "^(.*" + Pattern.quote(String.valueOf(formName)) + ".*)$";

		// 循环构建标识和标题的映射关系

		for (MetaFormProfile metaFormProfile : metaFormProfiles) {
			String metaFormKey = metaFormProfile.getKey();
			MetaForm metaForm = context.getVE().getMetaFactory().getMetaForm(metaFormKey);
			int formType = metaForm.getFormType();
			String sKey = metaForm.getKey();
			String sCaption = metaForm.getCaption();
			map.put(sKey, sCaption);
			boolean condition = true;
			// Null or empty filters are skipped, so with no parameters every form passes.
			if (StringUtils.isNotEmpty(formKey)) {
				boolean keyResult = Pattern.matches(keyRegex, sKey);
				condition &= keyResult;
			}
			if (StringUtils.isNotEmpty(formName) && condition) {
				boolean nameResult = Pattern.matches(nameRegex, sCaption);
				condition &= nameResult;
			}
			if (!"-1".equals(type) && condition) {
				
				// The type is compared as text against the int form type, so FormType "1" matches
				// formType 1.
				boolean typeResult = type.equals(String.valueOf(formType));
				condition &= typeResult;
			}
			if (condition) {
				list.add(sKey);
			}

		}

		/*
		 * 对key进行排序
		 */
		Collections.sort(list, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				// This is plain String ordering, so uppercase sorts before lowercase: "WX_A" comes
				// before "WX_b".
				return o1.compareTo(o2);
			}
		});

		DataTable dt = new DataTable();
		dt.getMetaData().addColumn(new ColumnInfo("FormKey_LV", 1002));
		dt.getMetaData().addColumn(new ColumnInfo("FormName_LV", 1002));

		// Rows follow the sorted key order, and each caption comes from the map filled during the
		// scan.
		for (String data : list) {
			dt.append();
			dt.setString("FormKey_LV", data);
			dt.setString("FormName_LV", map.get(data));
		}
		return dt;

	}

}
