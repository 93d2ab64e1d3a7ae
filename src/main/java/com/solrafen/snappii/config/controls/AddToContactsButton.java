package com.solrafen.snappii.config.controls;

/**
 * Button that adds a contact to the address book, from the fields of the bound data source item.
 * Without an item the contact gets the button's name; the config gives no fixed address, phone,
 * e-mail or company, so those stay empty.
 */
public class AddToContactsButton extends SnappiiButton {

    /**
     * Field ids of the bound item. "" means that part of the contact comes from no field.
     */
    private String nameFieldId = "";
    private String addressFieldId = "";
    private String phoneFieldId = "";
    private String emailFieldId = "";
    private String companyFieldId = "";
    /**
     * The home page has a field id but no fixed value.
     */
    private String homePageFieldId = "";
    /**
     * No setter exists for these fixed values, so they stay "" and their getters always return "".
     */
    private String address = "";
    private String phone = "";
    private String email = "";
    private String company = "";

    public AddToContactsButton(SnappiiButton button) {
        // Copies the common button settings. The field ids stay "" until their setters are called.
        super(button);
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(String addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }

    public void setCompanyFieldId(String companyFieldId) {
        this.companyFieldId = companyFieldId;
    }

    public String getHomePageFieldId() {
        return homePageFieldId;
    }

    public void setHomePageFieldId(String homePageFieldId) {
        this.homePageFieldId = homePageFieldId;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }
}
