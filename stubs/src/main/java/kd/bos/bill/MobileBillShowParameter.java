// Stand-in for the host platform: how a bill form is opened on a phone.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
