/*
 * Edits employee trip accounts, kept as entry rows of main and sub-account names. On bind it fills
 * the server from the "server" custom param and makes the sub-account name field of that server
 * required. Editing key columns clears a row's generation time, and new rows inherit the main
 * account name of the row above. The "save_subaccount" operation needs at least one selected row;
 * after it succeeds, the selected rows are passed to CorpAccountSettingUtils.generateCorpAccount,
 * the form is saved and the entry grid refreshed.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.CorpAccountSettingUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅员工账号设置编辑插件
 */
public class CorpAccountSettingEdit extends AbstractBasePlugIn {

    private static Log logger = LogFactory.getLog(CorpAccountSettingEdit.class);

    private StringBuffer operationInfos = new StringBuffer();



    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        IDataModel model = this.getModel();
        // The param is copied only when the field is empty, so a server value already stored on
        // the record is not overwritten when the form opens.
        if (customParams.containsKey("server") && (model.getValue("server") == null || StringUtils.isEmpty(model.getValue("server").toString()))) {
            model.setValue("server",customParams.get("server"));
        }

        Object serverName = customParams.get("server");
        // XIECHENG requires subaccountname and TripBiz requires tripbizsubaccountname, each
        // clearing the other; for any other server both keep their designed setting.
        if("XIECHENG".equals(serverName)){
            setSubAccountNameMustInput(true, (TextEdit) this.getControl("subaccountname"));
            setSubAccountNameMustInput(false, (TextEdit) this.getControl("tripbizsubaccountname"));
        }else if("TripBiz".equals(serverName)){
            setSubAccountNameMustInput(true, (TextEdit) this.getControl("tripbizsubaccountname"));
            setSubAccountNameMustInput(false, (TextEdit) this.getControl("subaccountname"));
        }
    }

    /**
     * A null control is skipped, so a form layout without one of the two fields still binds.
     */
    private void setSubAccountNameMustInput(boolean mustInput, TextEdit control){
        if (null != control) {
            control.setMustInput(mustInput);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_viewaccount":
                // Opens er_corpusersubaccount with the current server value as its "server" custom
                // param; the last constructor argument is passed as "0".
                FormModel formModel = new FormModel("er_corpusersubaccount", ResManager.loadKDString("携程人员子账户", "CorpAccountSettingEdit_0", "fi-er-formplugin", new Object[0]), "0");
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("server",this.getModel().getValue("server"));
                formModel.setCustomParam(customParams);
                ShowPageUtils.showPage(formModel, this);

                break;
            default:
                break;
        }
    }

    /**
     * 在分录字段值改变后，清空该行生成时间列
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // A change to the main account, related org or sub-account name makes the earlier
            // generation stale, so both the text and the date form of the generation time are
            // cleared on that row. Only the first entry of the change set is used, so a batch
            // change clears a single row.
            case "mainaccountname":
            case "accountrelorg":
            case "subaccountname":
                this.getModel().setValue("generatetimestr", null, e.getChangeSet()[0].getRowIndex());
                this.getModel().setValue("generatetime", null, e.getChangeSet()[0].getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * 在新增一行或多行后，默认使用上一行主账户名
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Rows are copied from the row just above the first new row: new rows at index 3 and 4
        // both take mainaccountname from row 2; for a row inserted at index 0, Math.max keeps the
        // index at 0 and the new row reads its own value.
        int rowIndex = rowDataEntities[0].getRowIndex();
        rowIndex = Math.max(0, rowIndex - 1);
        String mainaccountname = ((String) model.getValue("mainaccountname", rowIndex));

        for (RowDataEntity rowDataEntity : rowDataEntities) {
            model.setValue("mainaccountname", mainaccountname, rowDataEntity.getRowIndex());
        }
    }


    /**
     * 点击生成按钮前，校验至少选择一条分录行
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("save_subaccount".equals(source.getOperateKey())) {
            // The selection is checked here so the generation in afterDoOperation never starts
            // with an empty selection; cancelling also stops the operation itself.
            EntryGrid tripentry = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = tripentry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条主/子账户信息。", "CorpAccountSettingEdit_10", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }


    /**
     * 在生成操作成功后，取出用户选择的分录行数据的引用快照，生成子账户并保存
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Generation runs only when the operation reported success.
        if ("save_subaccount".equals(operateKey) && opResult.isSuccess()) {
            Object value = this.getModel().getValue("server");
            IDataModel model = this.getModel();
            EntryGrid tripentry = (EntryGrid) this.getControl("entryentity");
            int[] selectRowsa = tripentry.getSelectRows();
            DynamicObjectCollection subAccountEntry = model.getEntryEntity("entryentity");
            // 用户选择的分录行数据引用快照
            List<DynamicObject> subAccountList = Lists.newArrayListWithExpectedSize(subAccountEntry.size());
            // 用户选择的分录行号
            List<Integer> selectRows = Lists.newArrayListWithExpectedSize(subAccountEntry.size());

            for (int index : selectRowsa) {
                subAccountList.add(subAccountEntry.get(index));
                selectRows.add(index);
            }
            // 按钮操作
            ActionLocalCache.get().put("bar_savesubaccount",true);
            // server
            ActionLocalCache.get().put("kd.fi.er.formplugin.trip.base.CorpAccountSettingEdit.afterDoOperation.server",value);

            // 生成子账户，修改分录行子账户数据
            String operationResult = CorpAccountSettingUtils.generateCorpAccount(subAccountList, selectRows, subAccountEntry, Boolean.FALSE);
            // The save runs after generation so the changed rows are stored; updateView then
            // redraws the grid with the new sub-account data.
            this.getView().invokeOperation("save");
            this.getView().updateView("entryentity");
            // The generation result string is the message shown to the user, with operationInfos
            // passed as the detail text.
            this.getView().showMessage(operationResult, operationInfos.toString(), MessageTypes.Default);
        }
    }

}
