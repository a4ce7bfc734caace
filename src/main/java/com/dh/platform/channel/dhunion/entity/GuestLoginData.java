package com.dh.platform.channel.dhunion.entity;

/**
 * The server's answer to a guest login (quicksignin) or a linked-info query (querylinked): result 1
 * is a login, 5 an account already linked to the channels in bindChannel, 20 "register first",
 * 9000-9002 refused (resultInfo says why), 11035 an account being deleted.
 */
public class GuestLoginData {

    /**
     * Check result first; data holds a login only when result is 1.
     */
    public int result;
    public String resultInfo;
    public LoginData data;
    public LinkedInfo[] bindChannel;
    /** Whether the account may link one more channel. */
    public boolean canBind;
}
