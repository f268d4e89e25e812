package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads the bills of one entity.
 */
public interface IErDao {

    /** The bills that pass the filter, with the selected fields. */
    DynamicObject[] query(String selectFields, QFilter filter);

    /** One bill by its primary key; null when there is none. */
    DynamicObject queryOne(String selectFields, Object pk);

    /** The first bill that passes the filters, with the selected fields; null when there is none. */
    DynamicObject queryOne(String selectFields, QFilter[] filters);
}
