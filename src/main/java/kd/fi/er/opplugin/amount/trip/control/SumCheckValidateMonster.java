package kd.fi.er.opplugin.amount.trip.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * The summary check of a trip row's standards: the detail rows of one traveler held to the same standard
 * (see DimensionMonster) are added up; when together they apply for more ("entryappamountstd") than their
 * standards allow ("controlamt"), every one of them is over the standard, and any of them without an
 * over-standard description ("overdesc") makes an error.
 */
public class SumCheckValidateMonster {
    private final DynamicObject tripEntry;
    private final Map<String, List<Integer>> groups = new LinkedHashMap<>();
    private final List<Integer> overStdIndexs = new ArrayList<>();
    private final List<String> errorMsg = new ArrayList<>();

    public SumCheckValidateMonster(DynamicObject tripEntry) {
        this.tripEntry = tripEntry;
    }

    /** Adds a traveler's detail row (by index) to the group of its dimension key. */
    public void append(String username, String dimensionKey, int detailIndex) {
        groups.computeIfAbsent(username + "\u0000" + dimensionKey, k -> new ArrayList<>()).add(detailIndex);
    }

    public void checkSum() {
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, List<Integer>> group : groups.entrySet()) {
            BigDecimal applied = BigDecimal.ZERO;
            BigDecimal allowed = BigDecimal.ZERO;
            boolean described = true;
            for (int index : group.getValue()) {
                DynamicObject detail = details.get(index);
                applied = applied.add(detail.getBigDecimal("entryappamountstd"));
                allowed = allowed.add(detail.getBigDecimal("controlamt"));
                String desc = detail.getString("overdesc");
                described &= desc != null && !desc.trim().isEmpty();
            }
            if (applied.compareTo(allowed) <= 0) {
                continue;
            }
            for (int index : group.getValue()) {
                if (!overStdIndexs.contains(index)) {
                    overStdIndexs.add(index);
                }
            }
            if (!described) {
                String username = group.getKey().substring(0, group.getKey().indexOf('\u0000'));
                errorMsg.add(String.format(ResManager.loadKDString("%1$s的费用合计%2$s超出标准%3$s，请填写超标说明。",
                        "SumCheckValidateMonster_0", "fi-er-opplugin"), username, applied.stripTrailingZeros().toPlainString(),
                        allowed.stripTrailingZeros().toPlainString()));
            }
        }
    }

    public List<Integer> getOverStdIndexs() {
        return overStdIndexs;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }
}
