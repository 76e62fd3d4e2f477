/*
 * Mutable holder for one title and value with an integer id; the two-argument constructor leaves
 * mId at Java's default 0.
 */
package com.zenvetia.phone2pc.manager.SKDataBase;

/**
 * One row of the Profile table. Equality is identity: lists remove items by reference.
 */
public class ProfileItem {

    public int mId;
    public String mTitle;
    public String mValue;

    public ProfileItem(String title, String value) {
        mTitle = title;
        mValue = value;
    }

    public ProfileItem(int id, String title, String value) {
        mId = id;
        mTitle = title;
        mValue = value;
    }
}
