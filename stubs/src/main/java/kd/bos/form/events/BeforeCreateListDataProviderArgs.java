// Stand-in for the host platform: a list is about to create the provider that fetches its rows.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private ListDataProvider listDataProvider;
    private Object source;

    public BeforeCreateListDataProviderArgs() {
    }

    /** The list control whose provider is made. */
    public BeforeCreateListDataProviderArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
