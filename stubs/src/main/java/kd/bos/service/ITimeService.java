// Stand-in for the host platform: the time service of a form (the user's time zone and the server's clock).
package kd.bos.service;

public interface ITimeService {
}
