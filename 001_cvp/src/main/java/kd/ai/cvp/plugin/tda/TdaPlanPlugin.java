/*
 * Form plugin for a difference-analysis plan bill, which always opens modally. The footer, header
 * and body ignore checkboxes are stored together in the mulignore field as a comma-separated code
 * list. setHideFieldValue writes that list just before save, and setDefaultValue reads it back
 * into the checkboxes after load or create. Turning supportentity on seeds the detail entry with
 * three default difference-type rows when the entry is empty. Saving with supportentity off clears
 * that entry. A successful save shows a notice on the parent view and closes this one.
 */
package kd.ai.cvp.plugin.tda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.tda.TdaPlanIgnore;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;

public class TdaPlanPlugin extends AbstractBillPlugIn implements ItemClickListener, ClickListener {
    private static final String KEY_SAVE = "save";
    private static final String ITEM_ADD = "additem";
    private static final String ITEM_UPDATE = "updateitem";
    private static final String ITEM_DELETE = "deleteitem";
    private static final String ITEM_BIZDIFF = "bizdiffitem";
    private static final String ITEM_COMMON = "commonitem";

    /**
     * Field holding the ignore codes, for example "1,3," when footer and body are ignored.
     */
    private static final String KEY_MULIGNORE = "mulignore";
    private static final String ITEM_FOOTERITEM = "footeritem";
    private static final String ITEM_HEADERITEM = "headeritem";
    private static final String ITEM_CONTENTSITEM = "contentsitem";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_SUPPORTENTITY = "supportentity";
    private static final String KEY_SHOWLEVEL2 = "showlevel2";
    private static Log logger = LogFactory.getLog(TdaPlanPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        OpenStyle openStyle = e.getFormShowParameter().getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
    }

    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        this.setDefaultValue(model);

    }


    /**
     * Builds three default detail rows (all, entity difference, common difference) as detached
     * objects of the entry's row type. createDefaultEntryRows copies only their difftype and
     * showname into real model rows.
     */
    private List<DynamicObject> createDefaultEntryRow() {
        List<DynamicObject> objs = new ArrayList<>();
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(KEY_ENTRYENTITY);
        EntryType entryType = (EntryType) entryProp.getItemType();

        DynamicObject row = new DynamicObject(entryType);
        row.set("difftype", "total");
        row.set("showname", "全部");
        objs.add(row);

        DynamicObject row2 = new DynamicObject(entryType);
        row2.set("difftype", "entityDiff");
        row2.set("showname", "要素差异");
        objs.add(row2);

        DynamicObject row3 = new DynamicObject(entryType);
        row3.set("difftype", "commonDiff");
        row3.set("showname", "普通差异");
        objs.add(row3);

        return objs;
    }


    private void setDefaultValue(IDataModel model) {
        DynamicObject planObj = model.getDataEntity();
        String mulIgnore = planObj.getString(KEY_MULIGNORE);
        if (StringUtils.isNotEmpty(mulIgnore)) {
            // Splitting "1,3," gives ["1","3"]. The empty filter also drops blank pieces from
            // input such as "1,,3", while a non-numeric piece makes parseInt throw.
            List<Integer> ignoreList = Arrays.stream(mulIgnore.split(",")).filter(StringUtils::isNotEmpty).map(Integer::parseInt).collect(Collectors.toList());
            List<String> ignoreKeys = TdaPlanIgnore.getKeyListByValue(ignoreList);

            if (!ignoreKeys.isEmpty()) {
                for (String ignoreKey : ignoreKeys) {
                    // Each key returned for the codes is set as a checked boolean field.
                    model.setValue(ignoreKey, true);
                }
            }
        }
        // Restoring the checkboxes is not a user edit, so the changed flag is reset afterwards.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {

            // Rows are seeded only when supportentity becomes true and the entry has no rows, so
            // switching it off and on again does not duplicate the defaults.
            if (key.equals(KEY_SUPPORTENTITY)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                if (changeData.getNewValue() instanceof Boolean && changeData.getNewValue().equals(true) && entryEntity.size() == 0) {
                    createDefaultEntryRows();
                }
            }
        }
    }

    private void createDefaultEntryRows() {
        IDataModel model = this.getModel();
        List<DynamicObject> defaultEntryRow = this.createDefaultEntryRow();
        // Rows are created first and then filled by index 0 to 2. The indexes line up with the new
        // rows because the only caller runs this on an empty entry.
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, defaultEntryRow.size());
        for (int i = 0; i < defaultEntryRow.size(); i++) {
            DynamicObject object = defaultEntryRow.get(i);
            if (object != null) {
                model.setValue("difftype", object.getString("difftype"), i);
                model.setValue("showname", object.getString("showname"), i);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        // The event source is cast to BillModel and used as the model whose checkboxes are
        // restored.
        BillModel model = (BillModel) e.getSource();
        this.setDefaultValue(model);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        IDataModel model = this.getModel();
        try {
            if (source instanceof Save) {
                // Runs only for Save. When supportentity is off, the detail rows are discarded,
                // then the checkboxes are packed into mulignore so the saved value matches what is
                // shown.
                if (model.getValue(KEY_SUPPORTENTITY).equals(false)) {
                    // 差异分析关闭则将差异分析方案明细销毁
                    model.deleteEntryData(KEY_ENTRYENTITY);
                }

                this.setHideFieldValue(model);
            }
        } catch (Exception e) {
            logger.error("差异分析方案保存校验异常，请联系管理员处理。", e);
            this.getView().showErrorNotification(ResManager.loadKDString("差异分析方案保存异常，请联系管理员处理。", "TdaPlanPlugin_001", "ai-cvp-plugin"));
            // Any failure while preparing the save cancels it and shows a generic error, so
            // nothing half-prepared is saved.
            args.setCancel(true);
        }
    }
    //忽略的类型  1-页脚；2-页眉；3-正文
    private void setHideFieldValue(IDataModel model){
        // Each checked box appends its code and a comma in the fixed order 1, 2, 3. For example,
        // header and body checked gives "2,3,", and none checked gives an empty string.
        Object footerValue = model.getValue(ITEM_FOOTERITEM);
        Object headerValue = model.getValue(ITEM_HEADERITEM);
        Object contentValue = model.getValue(ITEM_CONTENTSITEM);

        StringBuilder ignoreSb = new StringBuilder();
        if((Boolean)footerValue){
            ignoreSb.append("1,");
        }
        if((Boolean)headerValue){
            ignoreSb.append("2,");
        }
        if((Boolean)contentValue){
            ignoreSb.append("3,");
        }

        model.setValue(KEY_MULIGNORE, ignoreSb.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The form closes only after a successful save; a failed or missing result leaves it open.
        if (KEY_SAVE.equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // The message is shown on the parent because this view closes right after.
                parentView.showSuccessNotification(ResManager.loadKDString("保存成功", "TdaPlanPlugin_002", "ai-cvp-plugin"));
            }
            this.getView().close();
        }

    }
}
