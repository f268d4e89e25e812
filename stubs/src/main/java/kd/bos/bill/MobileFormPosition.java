// Stand-in for the host platform: where a mobile form slides in.
package kd.bos.bill;

public enum MobileFormPosition {
    Top, Bottom, Left, Right, Center
}
