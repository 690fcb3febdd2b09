package cn.m4399.operate.account.verify;

import java.io.Serializable;

/**
 * The extra verification a login reply asks for (OauthModel.isVerifyRequired: codes 101, 103 and
 * 104). Kept with the serializable OauthModel.
 */
public class VerifyModel implements Serializable {
}
