// Stand-in for the myTarget SDK: targeting sent with the ad requests
package com.my.target.common;

public final class CustomParams {
    private int age;
    private int gender = -1;

    public void setAge(int age) {
        this.age = age;
    }

    /** 1 male, 2 female, -1 unknown */
    public void setGender(int gender) {
        this.gender = gender;
    }
}
