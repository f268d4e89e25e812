// Stand-in for the host platform: the type of a bill (an entity registered with "kind": "bill").
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
