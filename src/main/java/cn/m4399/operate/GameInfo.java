/*
 * Holds a recharge account's union in a final field, set once at construction.
 */
package cn.m4399.operate;

/**
 * The game's part of the logged-in user's recharge account, as the user centre's game() reads it
 * (null when no account is held). Account extends it.
 */
public class GameInfo {
    /**
     * The account the user's payments in this game go to (the user's uid); the page's "union".
     */
    public final String union;

    public GameInfo(String union) {
        this.union = union;
    }
}
