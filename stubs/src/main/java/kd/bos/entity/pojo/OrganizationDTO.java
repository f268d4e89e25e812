// Stand-in for the host platform: an organization as the mobile user picker carries it.
package kd.bos.entity.pojo;

public class OrganizationDTO {
}
