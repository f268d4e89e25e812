// Stand-in for the host platform: the root design-time control of a basedata form, with its list layout.
package kd.bos.metadata.form;

import kd.bos.metadata.list.ListLayoutAp;

public class BasedataFormAp extends FormAp {
    private final ListLayoutAp listMeta = new ListLayoutAp();

    /** The layout of the basedata's list: its columns in order. */
    public ListLayoutAp getListMeta() {
        return listMeta;
    }
}
