package com.dh.platform.channel.dhunion.entity;

/**
 * The guest account of a quicksignin answer and its session.
 */
public class LoginData {

    public String id, accountid, account, accountview, mobileinfo, token, timestamp, sign, region;
    /** A string holding a JSON object; a domestic account's holds the "indulge" block. */
    public String userinfo;
}
