/*
 * Holds one institution from a school search result. ParseHelper.parseSchools fills it by
 * assigning the public fields directly, so the getters and setters are an alternative way to reach
 * the same fields. Each field maps one JSON key: orgId, orgName, englishName, shortName, apiUrl
 * and logoUrl.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.school;

public class School {
	public String schoolId;//机构id
	public String schoolName;//机构名称
	public String elName;//机构英文名(首字母大写)
	public String shorName;//机构简称
	public String aipUrl;//网址
	/**
	 * The field name starts with a capital letter, so setLogoUrl can assign it without this,
	 * because its parameter name differs only in case.
	 */
	public String LogoUrl;//Logo文件相对路径
	    //get和set
	    public String getSchoolId() {
	        return schoolId;
	    }
	    public void setSchoolId(String schoolId) {
	        this.schoolId = schoolId;
	    }
	    public String getSchoolName() {
	        return schoolName;
	    }
	    public void setSchoolName(String schoolName) {
	        this.schoolName = schoolName;
	    }
	    public String getElName() {
	        return elName;
	    }
	    public void setElName(String elName) {
	        this.elName = elName;
	    }
	    public String getShorName() {
	        return shorName;
	    }
	    public void setShorName(String shorName) {
	        this.shorName = shorName;
	    }
	    public String getAipUrl() {
	        return aipUrl;
	    }
	    public void setAipUrl(String aipUrl) {
	        this.aipUrl = aipUrl;
	    }
	    public String getLogoUrl() {
	        return LogoUrl;
	    }
	    public void setLogoUrl(String logoUrl) {
	        LogoUrl = logoUrl;
	    }


}
