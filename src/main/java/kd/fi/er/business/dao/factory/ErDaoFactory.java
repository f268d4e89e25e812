/*
 * Each call returns a new reader bound to one entity name; the reader keeps no other state and
 * sends every read straight to BusinessDataServiceHelper for that entity.
 */
package kd.fi.er.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * Hands out the reader of an entity's bills.
 */
public class ErDaoFactory {

    public static IErDao getInstance(String entity) {
        return new EntityDao(entity);
    }

    private static final class EntityDao implements IErDao {
        private final String entity;

        private EntityDao(String entity) {
            this.entity = entity;
        }

        @Override
        public DynamicObject[] query(String selectFields, QFilter filter) {
            // A null filter is passed on as a null array instead of being converted.
            return BusinessDataServiceHelper.load(entity, selectFields, filter == null ? null : filter.toArray());
        }

        @Override
        public DynamicObject queryOne(String selectFields, Object pk) {
            // A null key returns null without any load call.
            return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity, selectFields);
        }

        @Override
        public DynamicObject queryOne(String selectFields, QFilter[] filters) {
            return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
        }
    }
}
