package cn.m4399.operate.component;

import cn.m4399.operate.util.ui.HostActivity;

/**
 * The HostActivity the SDK registers in its manifest; its pages are started in it.
 */
public class OperateActivity extends HostActivity {
}
