// Stand-in for the host platform: a collapsible panel with a title.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
