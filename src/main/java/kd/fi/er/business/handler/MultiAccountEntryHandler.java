package kd.fi.er.business.handler;

import kd.bos.form.IFormView;

/**
 * Builds a bill's payee rows ("accountentry") for a bill with several reimbursers.
 */
public interface MultiAccountEntryHandler {

    void generateAccountEntry(IFormView view);
}
