/*
 * Plain mutable bean with one String field per account attribute and no checks, so any field may
 * be null until it is set. Only uid, user name, nick name and token can be read back;
 * DetailedFragment fills those four from a login answer.
 */
package com.jaldedex.jlsdk.base;

/** An account as the login server describes it (its "Content" object). */
public class UserInfo {
    /**
     * Every field starts null, and each setter stores its value as given, empty strings included.
     */
    private String uid, userName, nickName, birth, phone, email, partnerUid, partnerToken;
    private String imageUrl, token, isBind, isUpdate, sex;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The fields from here on have setters but no getters, so nothing in this class reads them
     * back.
     */
    public void setBirth(String birth) {
        this.birth = birth;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPartnerUid(String partnerUid) {
        this.partnerUid = partnerUid;
    }

    public void setPartnerToken(String partnerToken) {
        this.partnerToken = partnerToken;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsBind(String isBind) {
        this.isBind = isBind;
    }

    public void setIsUpdate(String isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
