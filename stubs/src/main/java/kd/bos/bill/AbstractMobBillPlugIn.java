// Stand-in for the host platform: the base of mobile bill plugins.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
