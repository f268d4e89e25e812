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

    /**
     * The form's root control: a basedata form with its list layout when the registration has "listLayout"
     * ([{"field", "order"}], the list's columns in order), else a plain form; a form with no registration is not
     * found.
     */
    public FormAp getRootAp() {
        com.alibaba.fastjson.JSONObject file = host.Meta.file(number);
        if (file == null) {
            throw new IllegalStateException("no metadata " + number);
        }
        com.alibaba.fastjson.JSONArray layout = file.getJSONArray("listLayout");
        if (layout == null) {
            return new FormAp();
        }
        BasedataFormAp root = new BasedataFormAp();
        for (int i = 0; i < layout.size(); i++) {
            kd.bos.metadata.list.ListColumnAp column = new kd.bos.metadata.list.ListColumnAp();
            column.setKey(layout.getJSONObject(i).getString("field"));
            column.setListFieldId(layout.getJSONObject(i).getString("field"));
            column.setOrder(layout.getJSONObject(i).getString("order"));
            root.getListMeta().getItems().add(column);
        }
        return root;
    }
}
