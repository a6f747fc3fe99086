/*
 * Saves a JSON object or array into YIGO through a DeeImporter, inside the transaction that the
 * YigoTransaction aspect provides. perform builds the importer from the input and applies the
 * action's settings, with defaults for the plan, the return fields and the auto-delete tables. It
 * then resolves the data-object key and rewrites date and time column values in the importer's
 * data before saving. The org.json result is reparsed as fastjson and returned whole, or as its
 * first element when the input was a single object.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.dee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionProcessor;
import com.vellelia.distro.tech.bootsupport.yigoaction.annotation.YigoTransaction;
import com.vellelia.distro.tech.bootsupport.yigoaction.aspect.YigoTransactionAspect;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.yigosupport.extension.dee.DeeImporter;
import com.vellelia.distro.tech.yigosupport.extension.dee.impl.JSONUtils;
import com.vellelia.distro.tech.yigosupport.extension.dee.impl.NodeItr;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataSource;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.dataobject.MetaTableCollection;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

/**
 * 实现将 JSON 数据保存到 YIGO 系统中
 */
@Component
public class DeeSaveActionProcessor implements ActionProcessor<DeeSaveAction, JSON, JSON> {

    /**
     * The match rests only on the type string, so this one processor serves every DeeSaveAction.
     */
    public boolean support(Action action) {
        return DeeSaveAction.TYPE.equals(action.getType());
    }

    @YigoTransaction // 在事务环境中进行处理
    @Override
    public JSON perform(DeeSaveAction action, JSON data) {
        // The context comes from the surrounding transaction, and the same ctx is used both for
        // the metadata lookups and for saveData, so reads and the write share one transaction.
        DefaultContext ctx = YigoTransactionAspect.getCurrent(); // 当前的YigoTransactionAspect方面实现的事务中获取上下文对象
        try {
            DeeImporter di;

            // Only the two container types are accepted; the chosen factory decides whether the
            // importer holds one record or several.
            if (data instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) data;
                di = DeeImporter.fromJSONObject(jsonObject);
            } else if (data instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) data;
                di = DeeImporter.fromJSONArray(jsonArray);
            } else {
                throw new UnsupportedOperationException("不支持的类型: " + data.getClass().getName() + " - "
                        + this.getClass().getName() + " 只能处理 JSONObject 和 JSONArray 类型的数据");
            }

            // 设置表单 key
            String formKey = action.getFormKey();
            if (StringUtils.isNotBlank(formKey)) {
                di.configFormKey(formKey);
            }

            // 设置数据对象 key
            String thingName = action.getDataObjectKey();
            if (StringUtils.isNotBlank(thingName)) {
                di.configThingName(thingName);
            }

            // 设置全局操作计划
            String opPlan = action.getOpPlan();
            // With no plan given, the default is "insert-or-update".
            if (StringUtils.isNotBlank(opPlan)) {
                di.configOpPlan(opPlan);
            } else {
                di.configOpPlan("insert-or-update");
            }

            // 配置主表更新的条件字段
            List<String> idFields = action.getIdFields();
            if ((null != idFields) && !idFields.isEmpty()) {
                di.configIdFields(idFields.toArray(new String[0]));
            }

            // 配置返回值字段
            List<String> returnFields = action.getReturnFields();
            // With no return fields given, each saved record returns only its OID.
            if ((null != returnFields) && !returnFields.isEmpty()) {
                di.configReturnFields(returnFields.toArray(new String[0]));
            } else {
                // 默认返回值字段
                di.configReturnFields(new String[] { "OID" });
            }

            // 配置指定自动删除明细的列表
            List<String> autoDeleteUnknownDetailTables = action.getAutoDeleteUnknownDetailTables();
            // 如果没有指定那么认为是全部删除
            if ((null != autoDeleteUnknownDetailTables) && !autoDeleteUnknownDetailTables.isEmpty()) {
                di.configAutoDeleteUnknownDetail(autoDeleteUnknownDetailTables.toArray(new String[0]));
            } else {
                di.configAutoDeleteUnknownDetail(new String[] { "*" });
            }

            // 配置明细的 op plan
            List<DeeSaveAction.DetailOpPlan> detailOpPlan = action.getDetailOpPlan();
            // A null list skips this step; the entries are applied in list order.
            if (null != detailOpPlan) {
                for (DeeSaveAction.DetailOpPlan plan : detailOpPlan) {
                    di.configDetailOpPlan(plan.getTableKey(), plan.getOpPlan());
                }
            }

            // 配置明细的 id field 字段
            List<DeeSaveAction.DetailIdFields> detailIdFields = action.getDetailIdFields();
            if (null != detailIdFields) {
                for (DeeSaveAction.DetailIdFields dIdFields : detailIdFields) {
                    List<String> flds = dIdFields.getIdFields();
                    if ((null != flds) && !flds.isEmpty()) {
                        // Calls getIdFields a second time, which returns the same list that was
                        // just checked as flds.
                        di.configDetailIdFields(dIdFields.getTableKey(),
                                dIdFields.getIdFields().toArray(new String[0]));
                    }
                }
            }

            // 配置名称映射
            List<DeeSaveAction.RenameNodeMapping> renameMappings = action.getRenameNodes();
            if (null != renameMappings) {
                for (DeeSaveAction.RenameNodeMapping mapping : renameMappings) {
                    di.renameNode(mapping.getParentPath(), mapping.getNodeName(), mapping.getNewName());
                }
            }

            // 设置数据对象的Key, 优先通过上面的属性设置的获取
            if (StringUtils.isBlank(thingName)) {
                // An explicit dataObjectKey wins. Only when it is blank is the key looked up from
                // the form's data source, and that lookup uses formKey.
                thingName = this.getDataObjectKeyByFormKey(ctx, formKey);
            }
            // 进行时间转换
            fixDateTime(di, thingName, ctx);

            // 使用 DeeImporter 保存数据
            org.json.JSONArray result = di.saveData(ctx);
            // 将上面保存的结果进行返回, 转为阿里的 JSON 格式进行返回
            com.alibaba.fastjson.JSONArray resultArray = com.alibaba.fastjson.JSON.parseArray(result.toString());

            // The output shape follows the input: an array input returns the whole result array,
            // while an object input gives a result array of one entry, and getJSONObject(0)
            // unwraps that entry.
            if (!(data instanceof JSONObject)) {
                return resultArray;
            } else {
                return resultArray.getJSONObject(0);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers the checked Throwable declared by the helper methods,
            // so callers only ever see an unchecked exception.
            throw MiscUtil.toRuntimeException(e); // 处理过程中出错直接抛出异常
        }
    }

    // 根据 formKey 获取数据对象的 key
    private String getDataObjectKeyByFormKey(DefaultContext ctx, String formKey) throws Throwable {
        // Walks form, then data source, then refObjectKey, checking each step with a message that
        // names the form and the piece it lacks.
        MetaForm metaForm = ctx.getVE().getMetaFactory().getMetaForm(formKey);
        MiscUtil.$assert(null == metaForm, "找不到 Key='" + formKey + "' 的表单定义");
        MetaDataSource metaDs = metaForm.getDataSource();
        MiscUtil.$assert(null == metaDs, "表单 '" + formKey + "' 没有定义 DataSource");
        String refObjectKey = metaDs.getRefObjectKey();
        MiscUtil.$assert(StringUtils.isBlank(refObjectKey), "表单 '" + formKey + "' DataSource 定义中 refObjectKey 为空");
        return refObjectKey;
    }

    // 遍历 DeeImporter 准备好之后的数据, 根据数据对象将符合条件的数据进行时间格式化
    private void fixDateTime(DeeImporter di, String dataObjKey, DefaultContext ctx) throws Throwable {
        // The importer's data is changed in place before saveData. Head tables are walked with the
        // default path and every other table at "$." plus its key, so a detail table keyed X is
        // visited at "$.X".
        MetaDataObject metaData = ctx.getVE().getMetaFactory().getDataObject(dataObjKey);
        MiscUtil.$assert(null == metaData, "找不到 Key='" + dataObjKey + "' 的数据对象定义");
        MetaTableCollection tables = metaData.getTableCollection();
        tables.forEach(new Consumer<MetaTable>() {
            @Override
            public void accept(MetaTable t) {
                if (t.isHead()) {
                    JSONUtils.foreachJSONPath(di.getData(), new NodeItr() {
                        public void process(JSONObject node) {
                            doFixDateTimeEachLine(node, t);
                        }
                    });
                } else {
                    // 非头表的路径为 "$.表Key"
                    JSONUtils.foreachJSONPath(di.getData(), "$." + t.getKey(), new NodeItr() {

                        public void process(JSONObject node) {
                            doFixDateTimeEachLine(node, t);

                        }

                    });
                }
            }

        });
    }

    /**
     * DateUtils.parseDate tries these patterns in the listed order and uses the first that parses
     * the string. The "Z" patterns take a numeric offset such as +0800, and strings without an
     * offset are read in the default time zone.
     */
    private static final String[] DATETIME_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy/MM/dd"
    };

    private void doFixDateTimeEachLine(JSONObject dataLine, MetaTable table) {
        Iterator<MetaColumn> itCols = table.iterator();
        while (itCols.hasNext()) {
            MetaColumn col = itCols.next();
            // Only columns whose data type is one of these three codes are converted; every other
            // column is left as it is.
            int dataType = col.getDataType();
            if ((1003 == dataType) || (1004 == dataType)
                    || (1101 == dataType)) {
                // 时间
                doFixDateTimeOfColumn(
                        dataLine,
                        col);
            } else {
                // 非时间
                continue;
            }

        }
    }

    private void doFixDateTimeOfColumn(JSONObject dataLine, MetaColumn col) {
        String colKey = col.getKey();
        // A missing key and a JSON null both give null here and are skipped.
        Object tmp = dataLine.get(colKey);
        if (null == tmp) {
            // 空白数据，不用处理
            return;
        }

        // A string that fits none of the patterns falls back to TypeConvertor.toDate, and its
        // result replaces the string.
        if (tmp instanceof String) {
            try {
                // 按照 Apache Common Lang 支持的方式处理时间
                Date date = DateUtils.parseDate((String) tmp, DATETIME_PATTERNS);
                dataLine.put(colKey, date);
            } catch (ParseException pe) {
                // 如果上述方式解析错误那么按照 YIGO 的方式解析时间
                Date dateYigo = TypeConvertor.toDate(tmp);
                dataLine.put(colKey, dateYigo);
            }
        } else if (tmp instanceof Number) {
            // 当有长整型使用的，那么需要转换
            Timestamp ts = new Timestamp(((Number) tmp).longValue());
            dataLine.put(colKey, ts);
        } else if (tmp instanceof Date) {
            // 不作处理
        } else {
            // Any other type, such as a boolean, a nested object or an array, ends here. The check
            // is called with true and a message naming the column as tableKey.columnKey.
            MiscUtil.$assert(
                    true,
                    "字段 '" + col.getTable().getKey() + "." + colKey + "' 的数据类型不是字符串或数字, 无法解析为时间");
        }
    }
}
