package kd.fi.er.formplugin.mobile;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * The base of the app's mobile bill lists shown in status tabs: each tab (a MobileListStateInfo) lists the
 * current user's bills whose status is one of its statuses. The tab shown first is the one the "tabKey"
 * parameter names ("todo" for the to-do tab, "did" for the done tab), else the first tab; a person switches
 * tabs in the "tabap" tab panel.
 */
public abstract class CoreBaseBillListNew extends AbstractMobListPlugin implements TabSelectListener {

    private static final String TAB_PANEL = "tabap";
    private static final String CACHE_TAB = "currentTab";

    private final List<MobileListStateInfo> stateInfoList;

    protected CoreBaseBillListNew(List<MobileListStateInfo> stateInfoList) {
        this.stateInfoList = stateInfoList == null ? Collections.<MobileListStateInfo>emptyList() : stateInfoList;
    }

    /** The bill entity the list shows. */
    protected abstract String getEntityName();

    @Override
    public void initialize() {
        super.initialize();
        for (MobileListStateInfo info : stateInfoList) {
            if (info.getCaption() != null) {
                this.getView().updateControlMetadata(info.getTabKey(),
                        Collections.<String, Object>singletonMap("text", info.getCaption().getText()));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB_PANEL);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        MobileListStateInfo current = getCurrentStateInfo();
        if (current != null) {
            e.getQFilters().add(new QFilter("billstatus", "in", current.getStates()));
        }
        e.getQFilters().add(new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID()));
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        this.getPageCache().put(CACHE_TAB, e.getTabKey());
        BillList list = this.getControl("billlistap");
        if (list != null) {
            list.refresh();
        }
    }

    /** A tapped row opens through the list (beforeShowBill); the tap itself changes nothing. */
    public void entryRowClick(RowClickEvent e) {
    }

    /** The tab shown now: the one last chosen, else the one the "tabKey" parameter names, else the first. */
    protected MobileListStateInfo getCurrentStateInfo() {
        String tabKey = this.getPageCache().get(CACHE_TAB);
        if (tabKey == null) {
            Object param = this.getView().getFormShowParameter().getCustomParam("tabKey");
            tabKey = param == null ? null : param + "tab";
        }
        for (MobileListStateInfo info : stateInfoList) {
            if (info.getTabKey().equals(tabKey)) {
                return info;
            }
        }
        return stateInfoList.isEmpty() ? null : stateInfoList.get(0);
    }
}
