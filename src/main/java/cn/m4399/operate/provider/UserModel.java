/*
 * Serializable user record: parse fills it from a login or refresh reply, persist and clear write
 * it through Persistence, and toUser converts it for the game. isValid, which needs a non-empty
 * uid and state, is what SdkContext and UserStore use to tell whether someone is logged in. All
 * state lives in mutable fields, most of them public, with non-null string defaults except level.
 */
package cn.m4399.operate.provider;

import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.m4399.operate.Persistence;
import cn.m4399.operate.User;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements Serializable {
    /**
     * Fixed so that records saved by Persistence keep deserializing after compatible field
     * changes.
     */
    public static final long serialVersionUID = 8627285752132208436L;
    /**
     * Preference key whose stored value UserStore sends as the refresh "source".
     */
    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public String state = "";
    public String code = "";
    // 账号名
    public String name = "";
    // 用户昵称
    public String nick = "";
    // 业务uid
    public String uid = "";
    // 绑定的手机号码
    public String phone = "";
    // 用户选中的服务器ID
    public String server = "0";
    // 用户头像
    public String avatar = "";
    public String accessToken = "";
    // 账号类型
    public String accountType = "";
    // 问候语
    public String greeting = "";
    // vip绑定QQ
    public String vipQq = "";
    // vip绑定QQ昵称
    public String vipQqName = "";
    // vip等级
    public String level;
    // vip信息,完整json字符串
    public String vipInfo= "";

    // 手机绑定状态，-1未设置
    public int phoneBound;
    // 是否实名绑定
    boolean idChecked = false;
    // 实名检测
    public boolean idCheckedReal = false;
    // 实名认证状态
    public int idCardState = 0;
    // 身份证是否可修改
    public boolean idCardEditable = false;
    // 实名校验状态
    public int validateState = 0;

    /**
     * Updates the four real-name fields in memory only; nothing is saved until something persists
     * the record.
     */
    public void change(int idCardState, boolean isIdChecked, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = isIdChecked;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    /**
     * Resets most fields to their defaults, persists the emptied record and returns this.
     * phoneBound, idCheckedReal and idCardState keep their values, and level becomes "" rather
     * than its initial null.
     */
    public UserModel clear() {
        this.state = "";
        this.code = "";
        this.name = "";
        this.nick = "";
        this.uid = "";
        this.phone = "";
        this.server = "0";
        this.avatar = "";
        this.greeting = "";
        this.accessToken = "";
        this.accountType = "";
        this.idCardEditable = false;
        this.validateState = 0;
        this.vipQq = "";
        this.vipQqName = "";
        this.level = "";
        this.vipInfo = "";
        this.idChecked = false;
        this.persist();

        return this;
    }

    /**
     * Only the status code decides: 200 and 100 count as success, and the JSON is not examined.
     */
    public boolean isSuccess(int statusCode, JSONObject json) {
        return statusCode == 200 || statusCode == 100;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void parse(JSONObject json) {
        // state and code keep their current values when the reply lacks them; every other field
        // below is overwritten, with defaults when its key is absent.
        state = json.optString("state", state);
        code = json.optString("code", code);

        // isNull is true for a missing key as well as for JSON null, so nick falls back to
        // username in both cases; for example, {"username":"a"} gives nick "a".
        nick = json.isNull("nick") ? json.optString("username", "") : json.optString("nick", "");
        uid = json.optString("uid");
        phone = json.optString("bindedphone", "");
        name = json.optString("username", "");
        avatar = json.optString("avatar_middle", "");
        greeting = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type");

        // -1 marks a reply without phone_bound.
        phoneBound = json.optInt("phone_bound", -1);

        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state");
        idCardEditable = json.optBoolean("idcard_editable");
        validateState = json.optInt("validateState");
        vipQq = json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");

        // Every parse resets the server choice, so setServer has to be called again afterwards.
        this.server = "0";

        // When vip_info is an object, level is read from it and vipInfo keeps its JSON text, so
        // {"level":"3"} gives level "3". When vip_info is a plain string, level is "" and vipInfo
        // is that string.
        JSONObject vipInfoJson = json.optJSONObject("vip_info");
        level = vipInfoJson == null ? "" : vipInfoJson.optString("level");
        vipInfo = json.optString("vip_info", "");

    }

    public void persist() {
        Persistence.save(this);
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public String toString() {
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }

    /**
     * The user as the game sees it; the real-name check's result is its id-checked flag.
     */
    public User toUser() {
        // A level that was never parsed is null and is passed as "".
        return new User(uid, name, nick, state, phone, avatar, server, accountType,
                level == null ? "" : level, idCheckedReal);
    }

}
