// Stand-in for the host platform: the operation copying the current row of an entry.
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.operate.FormOperate;

public class CopyEntryRow extends FormOperate {
    private final String entryKey;

    public CopyEntryRow(String operateKey, String entryKey) {
        super(operateKey);
        this.entryKey = entryKey;
    }

    /** The operation's parameters: "entryId", the entry it copies in. */
    public Map<String, Object> getParameter() {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("entryId", entryKey);
        return parameter;
    }
}
