package kd.fi.er.common;

/**
 * The statuses of an expense bill, by the code a bill's "billstatus" holds.
 */
public enum ErBillStatusEnum {
    /** Saved, not submitted. */
    A,
    /** Submitted, awaiting approval. */
    B,
    /** Being approved. */
    C,
    /** Rejected back to the applicant. */
    D,
    /** Approved, awaiting payment or receipt. */
    E,
    /** Partly paid or received. */
    F,
    /** Paid or received in full. */
    G,
    /** Closed. */
    H,
    /** Cancelled. */
    I
}
