package cn.m4399.operate.settings;

/**
 * The SDK's settings object held by SdkContext. No caller asks it for a setting.
 */
public class Settings {
}
