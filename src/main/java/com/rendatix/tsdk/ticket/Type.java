/*
 * Lists the kinds of ticket; BUG is the only one declared.
 */
package com.rendatix.tsdk.ticket;

public enum Type {
    BUG
}
