package kd.fi.er.formplugin.bill.travel.dto;

/**
 * A person the trip traveler picker offers (a colleague, a consignor or the user).
 */
public class ErUserInfo {
}
