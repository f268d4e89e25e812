package kd.fi.er.formplugin.mobile;

import java.util.List;

/**
 * A tab of a mobile bill list: its key, the bill statuses it shows and its caption.
 */
public class MobileListStateInfo {
    private final String tabKey;
    private final List<String> states;
    private final MultiLang caption;

    public MobileListStateInfo(String tabKey, List<String> states, MultiLang caption) {
        this.tabKey = tabKey;
        this.states = states;
        this.caption = caption;
    }

    public String getTabKey() {
        return tabKey;
    }

    public List<String> getStates() {
        return states;
    }

    public MultiLang getCaption() {
        return caption;
    }
}
