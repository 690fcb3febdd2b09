/*
 * Response shape of the oauth exchanges: a result code, the user, and verification, UI-sync and
 * web and SMS URL fields. isSuccess accepts 100 and 200, and isVerifyRequired accepts 101, 103 and
 * 104, so no code passes both.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.UserModel;

import java.io.Serializable;

public class OauthModel implements Serializable {

  int code;
  UserModel user;
  VerifyModel verifyModel;
  SyncUiModel syncUiModel;

  String webMainUrl;
  String webBackupUrl;
  String smsMainUrl;
  String smsBackupUrl;

  public boolean isVerifyRequired() {
    return code == 101
        || code == 103
        || code == 104;
  }

  public boolean isSuccess() {
    return code == 100
        || code == 200;
  }

  @Override
  public String toString() {
    return "OauthModel{"
            + ", code="
            + code
            + ", user="
            + user
            + ", verifyModel="
            + verifyModel
            + ", syncUiModel="
            + syncUiModel
            + ", webMainUrl='"
            + webMainUrl
            + '\''
            + ", webBackupUrl='"
            + webBackupUrl
            + '\''
            + ", smsMainUrl='"
            + smsMainUrl
            + '\''
            + ", smsBackupUrl='"
            + smsBackupUrl
            + '\''
            + '}';
  }

  static class SyncUiModel {}
}
