package kd.fi.er.formplugin.bill.travel.dto;

/**
 * A person the trip traveler picker offers (a colleague, a consignor or the user): his id and name, his picture's
 * address, and the department (its id, its shown name), position and in-charge flag of the post he is offered with.
 */
public class ErUserInfo {
    private String id;
    private String name;
    private String headUrl;
    private String dpt;
    private String dptId;
    private String isincharge;
    private String position;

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

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getDpt() {
        return dpt;
    }

    public void setDpt(String dpt) {
        this.dpt = dpt;
    }

    public String getDptId() {
        return dptId;
    }

    public void setDptId(String dptId) {
        this.dptId = dptId;
    }

    public String getIsincharge() {
        return isincharge;
    }

    public void setIsincharge(String isincharge) {
        this.isincharge = isincharge;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
