// Stand-in for the host platform: a button on a form.
package kd.bos.form.control;

public class Button extends Control {
}
