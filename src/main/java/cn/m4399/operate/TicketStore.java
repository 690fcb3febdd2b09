package cn.m4399.operate;

/**
 * Tickets of the recharge session. No caller asks it for a member.
 */
public class TicketStore {
}
