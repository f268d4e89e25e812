// Stand-in for the host platform: a date-range field (a start and an end date) on a form.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
}
