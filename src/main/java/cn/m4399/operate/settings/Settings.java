package cn.m4399.operate.settings;

/**
 * The SDK's settings object held by SdkContext.
 */
public class Settings {
}
