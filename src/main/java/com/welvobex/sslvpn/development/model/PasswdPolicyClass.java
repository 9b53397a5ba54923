package com.welvobex.sslvpn.development.model;

import java.io.Serializable;

/**
 * 网关下发的密码策略(portal 的 PasswdPolicy)。
 */
public class PasswdPolicyClass implements Serializable {
    private static final long serialVersionUID = 1L;

    private int passMin; // 密码最短长度
    private int passMax; // 密码最长长度
    private int passChange; // 几天需要修改密码
    private int passWarning; // 密码过期提前几天提示
    private int firstLogin; // 第一次登陆提示修改密码
    private int samePass; // 新旧密码可以相同
    private int number; // 是否需要数字
    private int numberSize; // 数字个数
    private int upLetter; // 是否需要大写字母
    private int upLetterSize; // 大写字母个数
    private int lowLetter; // 是否需要小写字母
    private int lowSize; // 小写字母个数
    private int speLetter; // 是否需要特殊字符
    private int speSize; // 特殊字符个数

    public int getPassMin() {
        return passMin;
    }

    public void setPassMin(int passMin) {
        this.passMin = passMin;
    }

    public int getPassMax() {
        return passMax;
    }

    public void setPassMax(int passMax) {
        this.passMax = passMax;
    }

    public void setPassChange(int passChange) {
        this.passChange = passChange;
    }

    public void setPassWarning(int passWarning) {
        this.passWarning = passWarning;
    }

    public void setFirstLogin(int firstLogin) {
        this.firstLogin = firstLogin;
    }

    public int getSamePass() {
        return samePass;
    }

    public void setSamePass(int samePass) {
        this.samePass = samePass;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumberSize() {
        return numberSize;
    }

    public void setNumberSize(int numberSize) {
        this.numberSize = numberSize;
    }

    public int getUpLetter() {
        return upLetter;
    }

    public void setUpLetter(int upLetter) {
        this.upLetter = upLetter;
    }

    public int getUpLetterSize() {
        return upLetterSize;
    }

    public void setUpLetterSize(int upLetterSize) {
        this.upLetterSize = upLetterSize;
    }

    public int getLowLetter() {
        return lowLetter;
    }

    public void setLowLetter(int lowLetter) {
        this.lowLetter = lowLetter;
    }

    public int getLowSize() {
        return lowSize;
    }

    public void setLowSize(int lowSize) {
        this.lowSize = lowSize;
    }

    public int getSpeLetter() {
        return speLetter;
    }

    public void setSpeLetter(int speLetter) {
        this.speLetter = speLetter;
    }

    public int getSpeSize() {
        return speSize;
    }

    public void setSpeSize(int speSize) {
        this.speSize = speSize;
    }

    @Override
    public String toString() {
        return "PasswdPolicyClass{" +
                "passMin=" + passMin +
                ", passMax=" + passMax +
                ", passChange=" + passChange +
                ", passWarning=" + passWarning +
                ", firstLogin=" + firstLogin +
                ", samePass=" + samePass +
                ", number=" + number +
                ", numberSize=" + numberSize +
                ", upLetter=" + upLetter +
                ", upLetterSize=" + upLetterSize +
                ", lowLetter=" + lowLetter +
                ", lowSize=" + lowSize +
                ", speLetter=" + speLetter +
                ", speSize=" + speSize +
                '}';
    }
}
