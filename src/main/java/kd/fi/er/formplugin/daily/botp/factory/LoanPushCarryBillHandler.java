package kd.fi.er.formplugin.daily.botp.factory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;

/**
 * 申请单处理器接口
 */
public interface LoanPushCarryBillHandler {

    /**
     * 构建申请单费用信息，返回申请单是否存在可核销余额
     *
     * @param applyBillExpenses 申请单费用原始信息
     * @param applyBillIds      申请单ids
     * @return boolean 申请单是否存在可核销余额
     */
    boolean buildApplyBillExpenses(List<DynamicObject> applyBillExpenses, Set<Long> applyBillIds);

    /**
     * 构建待存入申请单-费用分录数据
     *
     * @param applyBillExpenses     申请单费用原始信息
     * @param sourceIds              借款单费用行ids
     * @param sourceBillIds 借款单单据ids
     * @param mapSourceIdToReimburseBills 借款单费用行id与报销单map
     * @param offEntryType           核销申请分录（writeoffapply）EntryType实体
     */
    void builderWriteOffRows(List<DynamicObject> applyBillExpenses, List<Long> sourceIds,
                             List<Long> sourceBillIds, Map<Long, DynamicObject> mapSourceIdToReimburseBills,
                             EntryType offEntryType);

}
