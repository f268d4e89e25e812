// Stand-in for the host platform: marks a plugin of a bill form.
package kd.bos.bill;

public interface IBillPlugin {
}
