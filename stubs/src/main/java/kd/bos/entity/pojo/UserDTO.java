// Stand-in for the host platform: a user as the mobile user picker carries it.
package kd.bos.entity.pojo;

public class UserDTO {
}
