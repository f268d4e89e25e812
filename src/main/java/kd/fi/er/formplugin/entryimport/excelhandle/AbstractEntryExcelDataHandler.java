package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks the rows read from an Excel file for one entry of a bill before they are imported. Each row is a map of
 * column keys ("field" or "field.number") to cell texts, with its Excel row number under "excelrow"; every fault
 * found is appended to errorInfo, one line each.
 */
public abstract class AbstractEntryExcelDataHandler {

    private final String entryKey;

    protected AbstractEntryExcelDataHandler(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The entry whose imported rows this handler checks. */
    public String getEntryKey() {
        return entryKey;
    }

    public abstract void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo);

    /** One fault: "Row 3: share rate "abc": the format is wrong ..." as one line of errorInfo. */
    protected void buildErrorInfo(StringBuilder errorInfo, String excelRow, String fieldName, String value, String message) {
        errorInfo.append(String.format(ResManager.loadKDString("第%1$s行：%2$s“%3$s”，%4$s", "AbstractEntryExcelDataHandler_0",
                "fi-er-formplugin"), excelRow, fieldName.trim(), value, message)).append('\n');
    }
}
