/*
 * Validates the rows of an imported expense-sharing entry, appending a message to the shared
 * errorInfo builder for every bad cell instead of stopping at the first one. A single pass over
 * the rows checks the share method, share rate, share amount and waiting row number, and collects
 * the department, company and project codes into sets. Each set is then checked against cached
 * master data with one query per kind. A second pass reports, row by row, every code that was not
 * found. Rows themselves are never removed or changed; only errorInfo is written.
 */
package kd.fi.er.formplugin.entryimport.excelhandle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分摊分录导入数据校验
 * 校验 expenseentryentity_rule 分录的导入数据
 */
public class ShareEntryExcelDataHandler  extends AbstractEntryExcelDataHandler {

    public ShareEntryExcelDataHandler() {
        super("expenseentryentity_rule");
    }


    @Override
    public void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo) {
        // 收集各行的部门、公司、项目编码，之后统一校验
        Set<String> orgNums = new HashSet<>(32);
        Set<String> comNums = new HashSet<>(32);
        Set<String> projectNums = new HashSet<>(32);
        // 默认选中的是按比例分摊
        String sharemethod = "rate";
        // sharemethod is declared outside the loop, so a row with no sharemethod cell (null)
        // inherits the method of the last row that had one. Only rows before any such cell fall
        // back to rate.
        for (Map<String, String> rowData : returnData) {
            orgNums.add(rowData.get("entrycostdept_orgrule.number"));
            comNums.add(rowData.get("entrycostcompany_orgrule.number"));
            projectNums.add(rowData.get("std_project_comrule.number"));

            String sharerateStr = rowData.get("sharerate_comrule");
            String shareAmountStr = rowData.get("shareamount_comrule");

            // 分摊方法
            String sharemethodStr = rowData.get("sharemethod");
            //待摊行号
            String shareWaitRowStr = rowData.get("sharewaitseq_comrule");

            // Any value other than avg, amount or their localized labels is treated as rate,
            // including an empty string. For example, a cell reading x makes this row and the
            // following rows validate as rate.
            if (sharemethodStr != null) {
                if (StringUtils.equals(sharemethodStr, "avg")
                        || StringUtils.equals(sharemethodStr, ResManager.loadKDString("金额平均", "ShareEntryImportDataHandler_12", "fi-er-formplugin"))) {
                    sharemethodStr = "avg";
                } else if (StringUtils.equals(sharemethodStr, "amount")
                        || StringUtils.equals(sharemethodStr, ResManager.loadKDString("金额分摊", "ShareEntryImportDataHandler_19", "fi-er-formplugin"))) {
                    sharemethodStr = "amount";
                } else {
                    sharemethodStr = "rate";
                }
                sharemethod = sharemethodStr;
            }

            // 分摊比例是否合理数字类型 及 是否在0~100之间
            if (StringUtils.equals(sharemethod, "rate") && sharerateStr != null) {
                // The rate check runs only when the rate cell is present. An empty cell is read as
                // 0, which passes the range check.
                if (sharerateStr == null || sharerateStr.isEmpty()) {
                    sharerateStr = "0";
                }
                BigDecimal sharerateAmount = BigDecimal.ZERO;
                try {
                    sharerateAmount = new BigDecimal(sharerateStr);
                } catch (Exception ex) {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("分摊比例", "ShareEntryExcelDataHandler_6", "fi-er-formplugin"), sharerateStr, ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin"));
                }
                // If parsing failed, sharerateAmount is still zero, so a malformed value gets only
                // the format error and not a range error as well. Both bounds are inclusive: 0 and
                // 100 pass, while 100.01 or -1 fail.
                if (sharerateAmount.compareTo(new BigDecimal(100)) > 0 || sharerateAmount.compareTo(BigDecimal.ZERO) < 0) {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("分摊比例 ", "ShareEntryExcelDataHandler_8", "fi-er-formplugin"), sharerateStr + "", ResManager.loadKDString("数值范围为0~100。", "ShareEntryExcelDataHandler_7", "fi-er-formplugin"));
                }
            }

            //分摊金额
            if (StringUtils.equals(sharemethod, "amount")) {
                // In amount mode, a missing amount cell is reported with the same format message
                // as an unparseable one. The parsed value is not range checked or kept.
                if (shareAmountStr != null) {
                    BigDecimal sharerateAmount = BigDecimal.ZERO;
                    try {
                        sharerateAmount = new BigDecimal(shareAmountStr);
                    } catch (Exception ex) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("分摊金额", "ShareEntryExcelDataHandler_10", "fi-er-formplugin"), shareAmountStr, ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin"));
                    }
                } else {
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("分摊金额", "ShareEntryExcelDataHandler_10", "fi-er-formplugin"), shareAmountStr, ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin"));
                }

                //待摊行号
                if (shareWaitRowStr != null) {
                    // Starting at 1 means a value that fails to parse gets only the format error
                    // and skips the range check below.
                    Integer shareWaitRow = 1;
                    try {
                        shareWaitRow = Integer.parseInt(shareWaitRowStr);
                    } catch (Exception ex) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11", "fi-er-formplugin"), shareWaitRowStr, ResManager.loadKDString("格式有误，请修改后重新导入。", "ShareEntryExcelDataHandler_0", "fi-er-formplugin"));
                    }
                    // Zero and negative numbers fail, for example -2, while 3 passes. A decimal
                    // such as 1.5 fails parsing instead.
                    if (shareWaitRow <= 0) {
                        buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11", "fi-er-formplugin"), shareWaitRowStr + "", ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin"));
                    }
                } else {
                    // A missing waiting row number in amount mode gets the range message, with the
                    // text null, because a null String concatenated with "" becomes "null".
                    buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("待摊行号", "ShareEntryExcelDataHandler_11", "fi-er-formplugin"), shareWaitRowStr + "", ResManager.loadKDString("数值范围必须大于0。", "ShareEntryExcelDataHandler_9", "fi-er-formplugin"));
                }
            }

        }

        // 删除空值
        orgNums.remove(null);
        // Blank codes are dropped so they are neither queried nor reported. A row with an empty
        // department cell therefore raises no not-found error.
        orgNums.remove("");
        comNums.remove(null);
        comNums.remove("");
        projectNums.remove(null);
        projectNums.remove("");

        // 构造组织条件
        QFilter orgFilter = new QFilter("view", "=", 1);
        orgFilter.and("isfreeze", "=", false);
        orgFilter.and("org.number", "in", orgNums);

        // 构造公司条件
        QFilter comFilter = new QFilter("view", "=", 10);
        comFilter.and("isfreeze", "=", false);
        // Companies must also be accounting organizations, so an existing org without that flag is
        // reported as not existing or not available.
        comFilter.and("org.fisaccounting", "=", true);
        comFilter.and("org.number", "in", comNums);

        // 从缓存中筛选满足条件的数据
        Map<Object, DynamicObject>  orgDyms = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure", "id,org.number", new QFilter[]{orgFilter});
        Map<Object, DynamicObject>  comDyms = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "id,org.number", new QFilter[]{comFilter});
        Map<Object, DynamicObject>  projectDyms = BusinessDataServiceHelper.loadFromCache("bd_project", "id, number", new QFilter[]{new QFilter("number", "in", projectNums), new QFilter("enable", "=", true)});

        // 筛选出不存在或不可用的数据
        for (DynamicObject orgDym : orgDyms.values()) {
            // Removing every code that loaded leaves each set holding only codes that are unknown
            // or fail the filters. For example, department codes {D1, D2} with only D1 loaded
            // leave {D2}.
            orgNums.remove(orgDym.getString("org.number"));
        }
        for (DynamicObject comDym : comDyms.values()) {
            comNums.remove(comDym.getString("org.number"));
        }
        for (DynamicObject projectDym : projectDyms.values()) {
            projectNums.remove(projectDym.getString("number"));
        }


        // 在每行数据中找出不存在或不可用的数据，生成报错信息
        returnData.forEach(rowData -> {
            // Each row whose code is still in a set gets its own message, so a bad code used on
            // three rows produces three errors.
            if (orgNums.contains(rowData.get("entrycostdept_orgrule.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("费用承担部门", "ShareEntryExcelDataHandler_1", "fi-er-formplugin"), rowData.get("entrycostdept_orgrule.number"), ResManager.loadKDString("导入的“费用承担部门”在系统中不存在或不可用。", "ShareEntryExcelDataHandler_2", "fi-er-formplugin"));
            if (comNums.contains(rowData.get("entrycostcompany_orgrule.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("费用承担公司", "ShareEntryExcelDataHandler_3", "fi-er-formplugin"), rowData.get("entrycostcompany_orgrule.number"), ResManager.loadKDString("导入的“费用承担公司”在系统中不存在或不可用。", "ShareEntryExcelDataHandler_12", "fi-er-formplugin"));
            if (projectNums.contains(rowData.get("std_project_comrule.number")))
                buildErrorInfo(errorInfo, rowData.get("excelrow"), ResManager.loadKDString("项目", "ShareEntryExcelDataHandler_5", "fi-er-formplugin"), rowData.get("std_project_comrule.number"), ResManager.loadKDString("导入的“项目”在系统中不存在或不可用。", "ShareEntryExcelDataHandler_4", "fi-er-formplugin"));
        });
    }



}
