/*
 * Plain mutable holder of one invoice type's three values; nothing checks them, so any of them may
 * be null.
 */
package kd.fi.er.business.invoicecloud.model;

/**
 * One invoice type (er_invoicetype): its id, number and name.
 */
public class InvoiceTypeModel {
    private Long id;
    private String number;
    private String name;

    /**
     * Leaves id, number and name null until the setters fill them.
     */
    public InvoiceTypeModel() {
    }

    /**
     * Takes the three values as given, nulls included.
     */
    public InvoiceTypeModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
