// Stand-in for the host platform: a column of the filter panel's common filters.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    private LocaleString caption;
    private boolean multi = true;
    private boolean mustInput;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The column as the panel shows it: caption, whether one value only, whether it must be filled. */
    @Override
    public String toString() {
        return getFieldName() + (caption == null ? "" : "(" + caption.getLocaleValue() + ")")
                + (multi ? "" : " single") + (mustInput ? " must-input" : "");
    }
}
