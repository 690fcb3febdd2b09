package cn.m4399.operate;

/**
 * Tickets of the recharge session.
 */
public class TicketStore {
}
