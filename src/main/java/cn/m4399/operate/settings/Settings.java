package cn.m4399.operate.settings;

/**
 * The SDK's settings object held by SdkContext. It has no settings of its own yet.
 */
public class Settings {
}
