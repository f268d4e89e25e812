// Stand-in for the host platform: an organization field with its lookup.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
