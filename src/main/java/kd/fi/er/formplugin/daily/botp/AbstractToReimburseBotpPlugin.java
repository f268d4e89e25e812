package kd.fi.er.formplugin.daily.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * The base of the conversions that push a bill (loan, contract, ...) down into a reimbursement bill.
 */
public abstract class AbstractToReimburseBotpPlugin extends AbstractConvertPlugIn {
}
