/*
 * A GameInfo whose union is the user's uid, with the uid also kept in its own field.
 */
package cn.m4399.operate;

/**
 * The logged-in user's recharge account. The user centre reads it as the game's info.
 */
public class Account extends GameInfo {
    public final String uid;

    public Account(String uid) {
        super(uid);
        this.uid = uid;
    }
}
