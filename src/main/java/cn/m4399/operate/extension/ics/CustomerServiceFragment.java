package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.TransparentFragment;

/**
 * The customer service page (entry url, title and navigation from CustomerServiceOpener's
 * launcher), with the status bar settings of its host.
 */
public class CustomerServiceFragment extends TransparentFragment {
}
