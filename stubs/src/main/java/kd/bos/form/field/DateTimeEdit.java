// Stand-in for the host platform: a date-and-time field on a form.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
