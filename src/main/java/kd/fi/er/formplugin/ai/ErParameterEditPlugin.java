/*
 * Edits name/value parameters in a grid and returns them to the calling form as a map. Incoming
 * pairs come from the "params" custom parameter and fill one row each on creation. The OK button
 * validates each row, builds an ordered map, rejects it if its serialized JSON exceeds 255
 * characters, then returns it to the parent and closes.
 */
package kd.fi.er.formplugin.ai;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ErParameterEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            this.returnData();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<Object,Object> map = (Map<Object,Object>) this.getView().getFormShowParameter().getCustomParams().get("params");
        if (map != null && map.size() > 0) {
            // All rows are created in one batch, then filled by position in map iteration order.
            // The index advances in the for header, so row i receives the i-th entry.
            this.getModel().batchCreateNewEntryRow("entryentity", map.size());
            int index = 0;

            Map.Entry<Object,Object> entrySet;
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ++index) {
                entrySet = (Map.Entry)iterator.next();
                this.getModel().setValue("paramname", entrySet.getKey(), index);
                this.getModel().setValue("paramvalue", entrySet.getValue(), index);
            }
        }

    }

    protected void returnData() {
        IFormView view = this.getView();
        DynamicObjectCollection dycs = this.getModel().getEntryEntity("entryentity");
        // LinkedHashMap keeps grid order in the returned map; a repeated name keeps the value from
        // the later row.
        Map<String, Object> map = new LinkedHashMap();
        int index = 0;

        for(Iterator iterator = dycs.iterator(); iterator.hasNext(); ++index) {
            DynamicObject dyc = (DynamicObject)iterator.next();
            String paramName = dyc.getString("paramname").trim();
            String paramValue = dyc.getString("paramvalue").trim();
            if (StringUtils.isNotBlank(paramName) && StringUtils.isNotBlank(paramValue)) {
                // A "customParams" value is parsed as JSON and returned as a nested map rather
                // than as a string.
                if ("customParams".equals(paramName)) {
                    Map<String, Object> custom = (Map) SerializationUtils.fromJsonString(paramValue, Map.class);
                    map.put(paramName, custom);
                } else {
                    map.put(paramName, paramValue);
                }
            } else {
                // Rows with both cells blank are skipped silently. A row with only one cell filled
                // stops the whole return: that row is selected and a tip is shown.
                if (StringUtils.isBlank(paramName) && StringUtils.isNotBlank(paramValue)) {
                    AbstractGrid grid = (AbstractGrid)this.getControl("entryentity");
                    grid.selectRows(index);
                    view.showTipNotification(ResManager.loadKDString("参数名不能为空。", "ParameterListPlugin_0", "bos-devportal-plugin", new Object[0]));
                    return;
                }

                if (StringUtils.isNotBlank(paramName) && StringUtils.isBlank(paramValue)) {
                    AbstractGrid grid = (AbstractGrid)this.getControl("entryentity");
                    grid.selectRows(index);
                    view.showTipNotification(ResManager.loadKDString("参数值不能为空。", "ParameterListPlugin_1", "bos-devportal-plugin", new Object[0]));
                    return;
                }
            }
        }

        if (!map.isEmpty()) {
            // The 255-character limit applies to the whole serialized map, nested customParams
            // included. An empty map skips the check and is returned as is.
            int length = SerializationUtils.toJsonString(map).length();
            if (length > 255) {
                view.showErrorNotification(ResManager.loadKDString("参数配置过多，导致数据超长，请删除部分参数后再保存。", "ParameterListPlugin_3", "bos-devportal-plugin", new Object[0]));
                return;
            }
        }

        view.returnDataToParent(map);
        view.close();
    }
}
