package kd.fi.er.business.servicehelper.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * A bill setting rule: the title a kind of bill shows, and per field its name, whether it is hidden,
 * must be filled in or is locked.
 */
public class BillSettingRuleInfo {
    private String title;
    private final List<FieldSetting> fields = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FieldSetting> getFields() {
        return fields;
    }

    /** One field's setting. */
    public static class FieldSetting {
        final String key;
        final String name;
        final boolean hidden;
        final boolean mustInput;
        final boolean lock;

        public FieldSetting(String key, String name, boolean hidden, boolean mustInput, boolean lock) {
            this.key = key;
            this.name = name;
            this.hidden = hidden;
            this.mustInput = mustInput;
            this.lock = lock;
        }
    }
}
