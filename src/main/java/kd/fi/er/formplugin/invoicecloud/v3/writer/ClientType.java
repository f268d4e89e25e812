package kd.fi.er.formplugin.invoicecloud.v3.writer;

/**
 * The client a bill is open in: the PC web client or the mobile client.
 */
public enum ClientType {
    PC, MOB
}
