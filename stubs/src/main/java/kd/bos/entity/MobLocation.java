// Stand-in for the host platform: a phone's location, as the city (administrative division id) it is in.
package kd.bos.entity;

public class MobLocation {
    private String cityId;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
}
