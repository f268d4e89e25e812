// Stand-in for the host platform: how a mobile list is opened, naming the bill form it lists.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
