// Stand-in for the host platform: an organization as the mobile user picker carries it.
package kd.bos.entity.pojo;

public class OrganizationDTO {
    private String id;
    private String name;
    private String longNumber;
    /** hc: the organization has child organizations; hp: it has a parent. */
    private boolean hc;
    private boolean hp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isHc() {
        return hc;
    }

    public void setHc(boolean hc) {
        this.hc = hc;
    }

    public boolean isHp() {
        return hp;
    }

    public void setHp(boolean hp) {
        this.hp = hp;
    }
}
