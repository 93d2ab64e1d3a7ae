/*
 * Holds the sign-up form's fields as plain strings on top of the email and password inherited from
 * LoginValue, so code that takes a LoginValue can use a sign-up's credentials directly. Nothing
 * here checks or converts values: each setter stores its argument as given, null included, and
 * each getter returns it unchanged.
 */
package com.solrafen.snappii.network.transferobjects;

/**
 * Everything a sign-up form collected; the email and password are the login part.
 */
public class SignUpValue extends LoginValue {

    /**
     * There is a setter but no getter for this field in this class, so the repeated password can
     * be stored here but not read back through this class's own methods.
     */
    private String confirmPassword;
    private String userName;
    private String company;
    private String companyId;
    private String companySize;
    private String phoneNumber;
    private String jobTitle;
    private String memberId;
    private String custom;

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanySize() {
        return companySize;
    }

    public void setCompanySize(String companySize) {
        this.companySize = companySize;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }
}
