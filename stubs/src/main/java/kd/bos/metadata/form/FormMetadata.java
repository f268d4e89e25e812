// Stand-in for the host platform: a form's runtime metadata (its name from its registration, else its number).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {
    private final String number;

    public FormMetadata(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        String name = host.Meta.file(number) == null ? null : host.Meta.file(number).getString("name");
        return new LocaleString(name == null ? number : name);
    }
}
