package cn.m4399.operate.ui.anti;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class AntiStub {
}
