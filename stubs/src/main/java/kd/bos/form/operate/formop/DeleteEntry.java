// Stand-in for the host platform: the operation deleting the current row of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final String entryKey;

    public DeleteEntry(String operateKey, String entryKey) {
        super(operateKey);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** The operation's parameters: "entryId", the entry it deletes from. */
    public java.util.Map<String, Object> getParameter() {
        java.util.Map<String, Object> parameter = new java.util.HashMap<>();
        parameter.put("entryId", entryKey);
        return parameter;
    }
}
