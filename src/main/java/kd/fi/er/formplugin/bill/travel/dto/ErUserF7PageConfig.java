/*
 * Holds the settings of a user picker page: whether several users may be chosen, which users are
 * preselected, and whether only the employee tab shows. The preselected collection starts empty,
 * not null.
 */
package kd.fi.er.formplugin.bill.travel.dto;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.entity.pojo.UserDTO;

public class ErUserF7PageConfig {

    private boolean isMulti; // 是否是多选
    private Collection<UserDTO> selected = new ArrayList<>(0);
    private boolean userOnly;// 仅允许显示员工选项卡

    /**
     * 是否是多选
     */
    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    public Collection<UserDTO> getSelected() {
        return selected;
    }

    /**
     * 设置已选用户信息
     */
    public void setSelected(Collection<UserDTO> selected) {
        // Replaces the collection itself, so passing null makes getSelected return null.
        this.selected = selected;
    }

    public boolean isUserOnly() {
        return userOnly;
    }

    public void setUserOnly(boolean userOnly) {
        this.userOnly = userOnly;
    }
}
