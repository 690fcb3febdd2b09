/*
 * Immutable, serializable snapshot of the logged-in user handed to the game. Every field is set
 * once through the full constructor, and the no-argument constructor builds the empty user.
 */
package cn.m4399.operate;

import java.io.Serializable;

/**
 * The logged-in user as the game receives it (AccountListener.onLogin, the login callback). It is
 * filled from the SDK's UserModel; an empty User stands for no user.
 */
public class User implements Serializable {
    /**
     * Fixed so that serialized copies stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final String phone;
    private final String avatar;
    private final String server;
    private final String accountType;
    private final String vipLevel;
    private final boolean idChecked;

    public User() {
        // The empty user has every text empty except server, which is "0", and idChecked is false.
        this("", "", "", "", "", "", "0", "", "", false);
    }

    public User(String uid, String name, String nick, String state, String phone, String avatar,
                String server, String accountType, String vipLevel, boolean idChecked) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.avatar = avatar;
        this.server = server;
        this.accountType = accountType;
        this.vipLevel = vipLevel;
        this.idChecked = idChecked;
    }

    // 业务uid
    public String getUid() {
        return uid;
    }

    // 账号名
    public String getName() {
        return name;
    }

    // 用户昵称
    public String getNick() {
        return nick;
    }

    // 登录态，游戏服务端用它校验登录
    public String getState() {
        return state;
    }

    // 绑定的手机号码
    public String getPhone() {
        return phone;
    }

    // 用户头像
    public String getAvatar() {
        return avatar;
    }

    // 用户选中的服务器ID
    public String getServer() {
        return server;
    }

    // 账号类型
    public String getAccountType() {
        return accountType;
    }

    // vip等级
    public String getVipLevel() {
        return vipLevel;
    }

    // 是否已实名
    public boolean isIdChecked() {
        return idChecked;
    }

    /**
     * Prints every field, including state and phone, so logging it exposes the login state and the
     * phone number.
     */
    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", state='" + state + '\'' +
                ", phone='" + phone + '\'' +
                ", avatar='" + avatar + '\'' +
                ", server='" + server + '\'' +
                ", accountType='" + accountType + '\'' +
                ", vipLevel='" + vipLevel + '\'' +
                ", idChecked=" + idChecked +
                '}';
    }
}
