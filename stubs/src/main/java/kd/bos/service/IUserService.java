// Stand-in for the host platform: the user service of a form (who is working).
package kd.bos.service;

public interface IUserService {
}
