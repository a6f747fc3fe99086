/*
 * Resolves dictionary metadata for a bound table column. The form-level component bound to the
 * column is checked first, then a grid cell bound to it, each against type code 206. getItemKey
 * repeats that lookup to read the item key from the matched element's properties, and
 * getDictCaption loads one entry by id.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util;

import com.vellelia.yes.mid.dict.DictCacheProxyFactory;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.form.component.MetaComponent;
import com.vellelia.yigo.meta.form.component.control.properties.MetaDictProperties;
import com.vellelia.yigo.meta.form.component.grid.MetaGridCell;
import com.vellelia.yigo.mid.base.DefaultContext;

public class DictUtil {
    public static boolean isDictControl(MetaForm metaForm, String tableKey, String columnKey) {
        //判断是否为字典控件
        MetaComponent mc = metaForm.getComponentByDataBinding(tableKey, columnKey);
        if (null != mc && mc.getControlType() == 206) {
            return true;
        }
        MetaGridCell mg = metaForm.getCellByDataBinding(tableKey, columnKey);
        if (null != mg && mg.getCellType() == 206) {
            return true;
        }
        return false;
    }
    public static String getItemKey(MetaForm metaForm, String tableKey, String columnKey) {
        MetaComponent mc = metaForm.getComponentByDataBinding(tableKey, columnKey);
        if (null != mc && mc.getControlType() == 206) {
            MetaDictProperties metaDictProperties = (MetaDictProperties) mc.getProperties();
            return metaDictProperties.getItemKey();
        }
        MetaGridCell mg = metaForm.getCellByDataBinding(tableKey, columnKey);
        if (null != mg && mg.getCellType() == 206) {
            MetaDictProperties metaDictProperties = (MetaDictProperties) mg.getProperties();
            return metaDictProperties.getItemKey();
        }
        // Empty string when neither a matching component nor a grid cell has type 206; callers in
        // CompareDataServiceUtil only ask after isDictControl has returned true.
        return "";
    }

    public static String getDictCaption(DefaultContext ctx, String itemKey, long oid) throws Throwable {
        // Builds a dictionary cache proxy for the context and reads the caption of the item with
        // this id.
        return DictCacheProxyFactory.getInstance().newProxy(ctx).getItem(itemKey,oid).getCaption();
    }
}
