// Stand-in for the host platform: how a base data form is opened (a bill form's parameter).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
