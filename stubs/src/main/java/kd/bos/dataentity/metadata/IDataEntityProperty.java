// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The name a person sees for the property; the stand-in shows its registered name ("names"), else its key. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }

    /** The type the property belongs to; null when not known. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return null;
    }

    /** The property's position among its type's properties; -1 when its type is not known. */
    default int getOrdinal() {
        return getParent() == null ? -1 : new java.util.ArrayList<>(getParent().getProperties()).indexOf(this);
    }
}
