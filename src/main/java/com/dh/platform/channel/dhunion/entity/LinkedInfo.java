package com.dh.platform.channel.dhunion.entity;

/**
 * A channel an account is linked to.
 */
public class LinkedInfo {

    /** The channel's name, e.g. "google". */
    public String channel;
}
