package kd.fi.er.business.trip.v2.server.number;

/**
 * Field-mapping numbers of the travel suppliers' interfaces: each names the interface whose mapping shapes a call.
 */
public enum TripMappingNumber {
    /** Enterprise registration invitation of the enterprise-payment supplier. */
    ALIQYM_REGISTERINVITE("ALIQYM_RegisterInvite");

    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
