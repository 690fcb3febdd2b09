package cn.m4399.operate.ui.anti;

public class AntiResult {
}
