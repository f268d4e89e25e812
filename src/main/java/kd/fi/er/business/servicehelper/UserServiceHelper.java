/*
 * Loads the bos_user records (id, number, name) whose name equals any of the given names, querying
 * once with an "in" filter.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Looks up users (bos_user).
 */
public class UserServiceHelper {

    /** The users with those names (id, number, name), none for blank names. */
    public static List<DynamicObject> getUserByNames(List<String> names) {
        // A null list counts as empty; null and empty entries and repeats are dropped, so ["a",
        // "a", ""] queries with ["a"].
        List<String> wanted = names == null ? new ArrayList<>()
                : names.stream().filter(Objects::nonNull).filter(n -> !n.isEmpty()).distinct().collect(Collectors.toList());
        // With no name left, the method returns a new empty list and runs no query.
        if (wanted.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
                new QFilter[]{new QFilter("name", "in", wanted)});
        // The loaded array is copied into a modifiable list, in the order the load returned.
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject user : users) {
            result.add(user);
        }
        return result;
    }
}
