package cn.m4399.operate.account;

/**
 * Filled from the label request sent by LoginManager.fetchLabels.
 */
class AgreementInfo {
  String title;
  String content;
  String readLabel;
  String agreeText;
  String agreeAction;
  String disagreeText;
  String disagreeAction;
}
