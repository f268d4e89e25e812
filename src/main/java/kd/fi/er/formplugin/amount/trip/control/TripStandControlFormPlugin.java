package kd.fi.er.formplugin.amount.trip.control;

/**
 * Trip standard control of the PC trip reimbursement bill; the mobile pages log under its name.
 */
public class TripStandControlFormPlugin extends AbstractTripStandControlFormPlugin {
}
