/*
 * Feeds a mobile custom trip control with one row at a time and collects its finished multi-city
 * rows. Hidden city and date fields act as pickers: the control's "addRow" and "chooseDate" events
 * open them, and propertyChanged sends each picked value back through buildCustomControlData, then
 * clears the field. On bind an "init" row is built from the show parameters, and if no city id was
 * passed the client is asked for its location. That location arrives in locate, which sends a
 * second "init" row for the found division. On "confrim" the rows are checked by checkTripData and
 * returned to the parent as city/date maps.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.events.LocateEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MobLocation;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.CityEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: 多段行程城市及日期选择页面
 *
 */
public final class TripMultiCityChoose extends AbstractFormPlugin implements IMobFormPlugin {

    private static final Log logger = LogFactory.getLog(TripMultiCityChoose.class);

    /**
     * 开启一个新行程的时候,未传入城市则默认为定位城市
     */
    @Override
    public void afterBindData(EventObject e) {
        // Without the custom control there is nothing to seed, so neither the init row nor the
        // location request is made.
        CustomControl customControl = (CustomControl) this.getControl("ertripmulticity");
        if (customControl == null) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String cityId = (String) formShowParameter.getCustomParam("cityId");
        String dateStr = (String) formShowParameter.getCustomParam("date");
        // The incoming date string carries a time part; a blank value gives a null date, which
        // buildCustomControlData sends as an empty string.
        Date date = StringUtils.isBlank(dateStr) ? null :
                DateUtils.dateFomat(dateStr, "yyyy-MM-dd HH:mm:ss");
        buildCustomControlData("init", (String) formShowParameter.getCustomParam("cityId"),
                (String) formShowParameter.getCustomParam("cityName"), date);
        // The location action is queued only when no city was passed; its result comes back
        // through locate, which resends an init row for the located city.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(cityId)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("getLocation");
        }
    }

    /**
     * 自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // Event names are those raised by the custom control; any other name falls to default and
        // does nothing.
        switch (eventName) {
            case "close":
                this.getView().close();
                break;
            case "confrim":
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(args)) {
                    // The args are a JSON array of rows, each read below through its "id" city key
                    // and its "date" value.
                    JSONArray rows = JSONObject.parseArray(args);
                    for (Object obj : rows) {
                        JSONObject jsonObject = (JSONObject) obj;
                        String dateStr = jsonObject.getString("date");
                        if (StringUtils.isNotBlank(dateStr)) {
                            // Each date is rewritten with the day-only pattern before checking, so
                            // both checkTripData and the returned maps read it as a Date through
                            // getDate.
                            jsonObject.put("date", DateUtils.dateFomat(dateStr, "yyyy-MM-dd"));
                        }
                    }
                    // The view closes only when the check passes; on failure checkTripData has
                    // already shown its message and the page stays open.
                    boolean check = this.checkTripData(rows);
                    if (check) {
                        List<Map<String, Object>> list = new ArrayList<>(rows.size() - 1);
                        for (Object obj : rows) {
                            JSONObject jsonObject = (JSONObject) obj;
                            Map map = new HashMap(4);
                            // Each returned map holds the city id as a Long under "city" and the
                            // date under "date", in the row order the control sent.
                            map.put("city", jsonObject.getLong("id"));
                            map.put("date", jsonObject.getDate("date"));
                            list.add(map);
                        }
                        this.getView().returnDataToParent(list);
                        this.getView().close();
                    }
                }

                break;
            case "addRow":

                CityEdit city = this.getControl("city");
                // Clicking the hidden city field opens its picker; the chosen city returns through
                // propertyChanged as an "addRow" row.
                Optional.ofNullable(city).ifPresent(m -> city.click());
                break;
            case "chooseDate":

                Date minDate = null;
                // Here args is an object with "currentIndex" and "rows"; the previous row's date
                // becomes the earliest day the picker allows.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(args)) {
                    JSONObject data = JSONObject.parseObject(args);
                    int currentIndex = data.getInteger("currentIndex");
                    JSONArray rows = data.getJSONArray("rows");
                    // Row 0 has no previous row: with 3 rows, currentIndex 2 takes row 1's date,
                    // while currentIndex 0 leaves minDate null.
                    if (rows.size() > 0 && rows.size() > currentIndex && currentIndex > 0) {
                        minDate = ((JSONObject) rows.get(currentIndex - 1)).getDate("date");
                    }
                }
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // With tripdateselectrange "1" the bound becomes the later of today and the
                // previous row's date, so a previous row three days ahead wins, while one dated
                // yesterday gives today.
                if (formShowParameter != null && "1".equals(formShowParameter.getCustomParam("tripdateselectrange"))) {
                    Date date = ErCommonUtils.getDateFromLocalDate(LocalDate.now());
                    minDate = minDate == null ? date : date.before(minDate) ? minDate : date;
                }
                DateEdit date = this.getControl("date");
                Date finalMinDate = minDate;
                if (minDate != null && date != null) {
                    date.setMinDate(finalMinDate);
                } else {
                    this.getView().getPageCache().put("date.min", null);
                }
                // Focusing the date field opens its picker; the chosen date returns through
                // propertyChanged as a "chooseDate" row.
                Optional.ofNullable(date).ifPresent(m -> date.focus());

                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        if ("city".equals(propName)) {
            if (newVal != null) {
                // The picked division's primary key and name go to the control as a new row
                // without a date.
                buildCustomControlData("addRow", String.valueOf(ErCommonUtils.getPk(newVal)),
                        ((DynamicObject) newVal).getString("name"), null);
                // The field is cleared after each pick so that picking the same city again still
                // counts as a change; the null this sets would also fail the null check above.
                this.getModel().beginInit();
                this.getModel().setValue("city", null);
                this.getModel().endInit();
            }
        } else if ("date".equals(propName)) {
            if (newVal != null) {
                buildCustomControlData("chooseDate", null, null, (Date) newVal);
                this.getModel().beginInit();
                this.getModel().setValue("date", null);
                this.getModel().endInit();
            }
        }
    }

    public void uploadFile(EventObject eventObject) {
    }

    public void locate(LocateEvent e) {
        MobLocation location = e.getMobLocation();
        // The located city id is a string holding the numeric bd_admindivision id; if no division
        // matches, nothing is sent and the first init row stays.
        if (location != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(location.getCityId())) {
            logger.info("定位城市： {}", location.getCityId());
            DynamicObject city = QueryServiceHelper.queryOne("bd_admindivision", "id, name", new QFilter[]{
                    new QFilter("id", "=", Long.valueOf(location.getCityId()))
            });
            if (city != null) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String dateStr = (String) formShowParameter.getCustomParam("date");
                // The date parameter is read again so this init row carries the same date as the
                // one built in afterBindData.
                Date date = StringUtils.isBlank(dateStr) ? null :
                        DateUtils.dateFomat(dateStr, "yyyy-MM-dd HH:mm:ss");
                buildCustomControlData("init", location.getCityId(), city.getString("name"), date);
            }
        }
    }

    /**
     * 组织自定义控件的数据对象
     */
    private void buildCustomControlData(String eventName, String cityId, String cityName, Date date) {
        CustomControl customControl = (CustomControl) this.getControl("ertripmulticity");
        Map<String, Object> data = new HashMap<>(4);
        if (customControl == null) {
            return;
        }
        Map<String, Object> row = new HashMap<>(4);
        data.put("eventName", eventName);
        // A fresh random value makes each payload differ from the last even when event and row are
        // equal, such as the same city added twice.
        data.put("random", UUID.randomUUID().toString());
        data.put("row", row);
        row.put("cityId", cityId);
        row.put("cityName", cityName);
        // A null date goes out as an empty string, any other date as yyyy-MM-dd text without time.
        row.put("date", date == null ? "" : DateUtils.formatDate(date, "yyyy-MM-dd"));
        customControl.setData(data);
    }

    /**
     * 校验行程数据
     */
    private boolean checkTripData(JSONArray rows) {
        // Fewer than two rows fails with no message, so a multi-city trip needs at least two legs.
        if (rows.size() < 2) {
            return false;
        }
        boolean checkd = true;
        Date lastDate = null;
        // Missing field labels go into a set, so each label appears once in the message however
        // many rows lack it.
        Set<String> nullFields = new HashSet<>(8);
        // The model's properties supply the city and date display names in the user's locale for
        // the message.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject trip = (JSONObject) rows.get(i);
            Date date = trip.getDate("date");
            String cityId = trip.getString("id");
            // A row without a date is flagged and left out of the order check without updating
            // lastDate, so the next dated row is compared with the last dated one.
            if (date == null) {
                nullFields.add(properties.get("date").getDisplayName().getLocaleValue());
                checkd = false;
            } else {
                if (StringUtils.isBlank(cityId)) {
                    nullFields.add(properties.get("city").getDisplayName().getLocaleValue());
                    checkd = false;
                }
                // Dates must not go backwards: equal days pass, but a row on day 10 after one on
                // day 12 shows the order message and ends the loop.
                if (i > 0 && lastDate != null && (lastDate.getTime() - date.getTime() > 0)) {
                    checkd = false;
                    String str = ResManager.loadKDString("“出发时间”和“离开时间”应按顺序填写。",
                            "EM-E-442045", "fi-er-formplugin");
                    this.getView().showMessage(str);
                    break;
                }
                lastDate = date;
            }
        }
        // The missing-field message needs at least one collected label; if an empty field came
        // before an order failure, both messages are shown.
        if (!checkd && !nullFields.isEmpty()) {
            String str = String.format(ResManager.loadKDString("请按要求填写%1$s。",
                    "TripReqInterTripSimInfoFormPlugin_0", "fi-er-formplugin"), String.join("、", nullFields));
            this.getView().showMessage(str);
        }
        return checkd;
    }

}
