// Stand-in for the host platform: the operation adding a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    private final String entryKey;

    public NewEntry(String operateKey, String entryKey) {
        super(operateKey);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
