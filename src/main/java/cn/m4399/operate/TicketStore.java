package cn.m4399.operate;

/**
 * Tickets of the recharge session. Declares no members yet.
 */
public class TicketStore {
}
