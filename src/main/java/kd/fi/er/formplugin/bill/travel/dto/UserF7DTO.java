/*
 * Carries everything a user picker page needs in one object: the page type, its
 * ErUserF7PageConfig, a root organization with an organization list, and separate user lists for
 * members, search results, consignors and the current user. Every collection starts as an empty
 * list, so its getter returns non-null until a setter passes null.
 */
package kd.fi.er.formplugin.bill.travel.dto;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.entity.pojo.OrganizationDTO;

public class UserF7DTO {
	/**
	 * Set once from the clock when the object is built and never reassigned, since it has no
	 * setter. Each instance therefore carries its creation time in milliseconds, read through
	 * getRandom.
	 */
	private Long random = System.currentTimeMillis();
	private String pageType;
	private ErUserF7PageConfig config;
	/**
	 * Has no initial value, so getRootOrg returns null until setRootOrg is called.
	 */
	private OrganizationDTO rootOrg;
	private Collection<OrganizationDTO> orgs = new ArrayList<>(0);
	private Collection<ErUserInfo> members = new ArrayList<>(0); // 本人+成员/同事
	private Collection<ErUserInfo> searchData = new ArrayList<>(0);
	private Collection<ErUserInfo> consignors = new ArrayList<>(0); // 委托人
	private Collection<ErUserInfo> myself = new ArrayList<>(0); // 本人

	public String getPageType() {
		return pageType;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	public ErUserF7PageConfig getConfig() {
		return config;
	}

	public void setConfig(ErUserF7PageConfig config) {
		this.config = config;
	}

	public Collection<ErUserInfo> getMembers() {
		return members;
	}

	public void setMembers(Collection<ErUserInfo> members) {
		this.members = members;
	}

	public Collection<ErUserInfo> getConsignors() {
		return consignors;
	}

	public void setConsignors(Collection<ErUserInfo> consignors) {
		this.consignors = consignors;
	}

	public Collection<ErUserInfo> getSearchData() {
		return this.searchData;
	}

	public void setSearchData(Collection<ErUserInfo> searchData) {
		this.searchData = searchData;
	}

	public void setRootOrg(OrganizationDTO rootOrg) {
		this.rootOrg = rootOrg;
	}

	public OrganizationDTO getRootOrg() {
		return rootOrg;
	}

	public Collection<OrganizationDTO> getOrgs() {
		return orgs;
	}

	public void setOrgs(Collection<OrganizationDTO> orgs) {
		this.orgs = orgs;
	}

	public Collection<ErUserInfo> getMyself() {
		return myself;
	}

	public void setMyself(Collection<ErUserInfo> myself) {
		this.myself = myself;
	}

	/**
	 * 标记
	 */
	public Long getRandom() {
		return this.random;
	}
}
