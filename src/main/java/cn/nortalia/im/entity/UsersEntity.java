/*
 * Plain bean with getters and setters that fastjson fills from the user record in an API response.
 * Every field is a String and stays null when the server leaves it out.
 */
package cn.nortalia.im.entity;

/**
 * 用户信息（注册、绑定手机接口返回的 datalist）
 */
public class UsersEntity {

    /** 用户名 */
    private String userName;
    /** 真实姓名 */
    private String realName;
    /** 性别 */
    private String userSex;
    /** 手机号 */
    private String phoneNumber;
    /** 用户类型：用户或萌主（生态合作商户） */
    private String userType;
    /** APP_Token */
    private String appToken;
    /** companyUUID */
    private String companyUUID;
    /** 邀请人 */
    private String recommender;
    /** 所属委托人 */
    private String belongApplicant;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserSex() {
        return userSex;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getCompanyUUID() {
        return companyUUID;
    }

    public void setCompanyUUID(String companyUUID) {
        this.companyUUID = companyUUID;
    }

    public String getRecommender() {
        return recommender;
    }

    public void setRecommender(String recommender) {
        this.recommender = recommender;
    }

    public String getBelongApplicant() {
        return belongApplicant;
    }

    public void setBelongApplicant(String belongApplicant) {
        this.belongApplicant = belongApplicant;
    }
}
