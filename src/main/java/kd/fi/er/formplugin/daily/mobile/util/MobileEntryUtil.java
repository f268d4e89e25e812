/*
 * Copies rows from a DynamicObjectCollection, or a single DynamicObject, into a named entry of a
 * form model. The fields to fill come from getTargetProperties, which gives the row type of that
 * entry in the model. A field is copied only when its name also exists in the source type. seq is
 * always skipped, and the approved-amount fields are skipped by the collection variants. Values
 * normally pass through ErCommonUtils.getObjectValue before setValue. The exceptions are id and
 * multi-basedata or attachment values, which are handled as shown below.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class MobileEntryUtil {

    /**按cover决定是否删除移动端模型下的分录行,然后根据参数(DataCollection数据集)值填充值
     * @param model 表格模型数据
     * @param entryName 移动端分录字段标识
     * @param collection 数据集
     * @param cover 是否删除现有分录
     */
    public static void addCollectionToModel(IDataModel model, String entryName, DynamicObjectCollection collection, Boolean cover){
        if(collection == null) {
            return;
        }

        // cover is a Boolean that gets unboxed here, so passing null throws NullPointerException.
        if (cover){
            model.deleteEntryData(entryName);
        }
        DataEntityPropertyCollection srcProperties = collection.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection properties = getTargetProperties(model, entryName);
        // Each source row gets one new model row, so the output rows follow the collection's order
        // and count.
        for(int i=0; i<collection.size(); i++){
            DynamicObject entry = (DynamicObject) collection.get(i);
            int newEntryRow = model.createNewEntryRow(entryName);
            for(IDataEntityProperty property : properties){
                if("seq".equals(property.getName())){
                    // 排序字段 无需设值
                    continue;
                }

                if("expeapproveamount".equalsIgnoreCase(property.getName()) ||
                    "expeapprovecurramount".equalsIgnoreCase(property.getName())){
                    // 核准金额字段，无需设值
                    continue;
                }
                // Fields present only in the target keep the defaults that createNewEntryRow gives
                // them.
                if(srcProperties.containsKey(property.getName())) {
                    Object object = entry.get(property.getName());
                    model.setValue(property.getName(), ErCommonUtils.getObjectValue(object), newEntryRow);
                }
            }
        }
    }

    public static void addCollectionToModel(IDataModel model, String entryName, DynamicObjectCollection collection){
        if(collection == null) {
            return;
        }

        // Unlike the four-argument overload, this one always clears the entry before copying.
        model.deleteEntryData(entryName);
        DataEntityPropertyCollection srcProperties = collection.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection properties = getTargetProperties(model, entryName);
        for(int i=0; i<collection.size(); i++){
            DynamicObject entry = (DynamicObject) collection.get(i);
            int newEntryRow = model.createNewEntryRow(entryName);
            for(IDataEntityProperty property : properties){
                if("seq".equals(property.getName())){
                    // 排序字段 无需设值
                    continue;
                }

                if("expeapproveamount".equalsIgnoreCase(property.getName()) ||
                        "expeapprovecurramount".equalsIgnoreCase(property.getName())){
                    // 核准金额字段，无需设值
                    continue;
                }
                if(srcProperties.containsKey(property.getName())) {
                    Object object = entry.get(property.getName());
                    // id is set directly on the row entity instead of through setValue, so the new
                    // row takes the source row's id value.
                    if("id".equals(property.getName())){
                        model.getEntryRowEntity(entryName,newEntryRow).set("id",object);
                    }else {
                        model.setValue(property.getName(), ErCommonUtils.getObjectValue(object), newEntryRow);
                    }
                }
            }
        }
    }


    /**
     *
     * @param model 页面数据模型 {@link IDataModel}
     * @param entryName 分录属性名称
     * @param entry 数据实体 {@link DynamicObject}
     * @param cover 是否删除现有数据
     * @return 新增分录行的索引，entry为空时返回-1
     */
    @SdkDeprecated
    public static int addEntryToModel(IDataModel model, String entryName, DynamicObject entry, Boolean cover){
        // A null entry returns -1 without touching the model, so callers must check for -1 before
        // using the result as a row index.
        if(entry == null) {
            return -1;
        }

        if (cover){
            model.deleteEntryData(entryName);
        }
        DataEntityPropertyCollection srcProperties = entry.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection properties = getTargetProperties(model, entryName);
        int newEntryRow = model.createNewEntryRow(entryName);

        for(IDataEntityProperty property : properties){

            if("seq".equals(property.getName())){
                // 排序字段 无需设值
                continue;
            }

            if(StringUtils.equals(property.getName(),"id")){
                Object object = entry.get(property.getName());
                // The id is written through the data entity's collection at the index
                // createNewEntryRow just returned. It is written even when the source type has no
                // id field.
                DynamicObjectCollection newEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(entryName);
                newEntryEntity.get(newEntryRow).set("id",object);
            }

            // Besides existing in the source, the field must also be resolvable by name on the
            // model, so fields the model cannot resolve are skipped.
            if(srcProperties.containsKey(property.getName()) &&  model.getProperty(property.getName())!=null) {
                Object object = entry.get(property.getName());
                if(property instanceof AttachmentProp){
                    // Attachment values are turned into an array of the primary keys held in each
                    // element's fbasedataid, and that array is what the model receives.
                    Object[] attIds = ((MulBasedataDynamicObjectCollection)(object)).stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).toArray();
                    model.setValue(property.getName(), attIds, newEntryRow);
                    continue;
                }

                if (object instanceof MulBasedataDynamicObjectCollection) {
                    DynamicObjectCollection tmp = (DynamicObjectCollection)object;
                    // Elements whose fbasedataid is null are removed from the source entry's own
                    // collection before it is set, so the source object is changed as well.
                    if (CollectionUtils.isNotEmpty(tmp)) {
                        DynamicObjectCollection removeList = new DynamicObjectCollection();
                        for (DynamicObject dynamicObject : tmp) {
                            Object fbasedataid = dynamicObject.get("fbasedataid");
                            if (fbasedataid == null) {
                                removeList.add(dynamicObject);
                            }
                        }
                        tmp.removeAll(removeList);
                    }
                    model.setValue(property.getName(), tmp, newEntryRow);
                } else {
                    model.setValue(property.getName(), ErCommonUtils.getObjectValue(object), newEntryRow);
                }
            }

        }
        return newEntryRow;
    }

    /**
     * Reads the row type from the model's current data entity, which means entryName must already
     * exist there as a collection.
     */
    private static DataEntityPropertyCollection getTargetProperties(IDataModel model, String entryName){

        return model.getDataEntity().getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties();
    }
}
