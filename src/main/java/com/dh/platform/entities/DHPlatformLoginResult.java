package com.dh.platform.entities;

/**
 * The account login the platform reports to the game (as JSON) and keeps while logged in.
 */
public class DHPlatformLoginResult {

    /**
     * The fields are public because LoginResultHandler.keep copies every public field by
     * reflection, so a new public field is copied too.
     */
    public String account, accountid, token, accountview, guestid, mobileinfo, logintype, sign, timestamp,
            memo, bindChannel, userinfo, region;

    public DHPlatformLoginResult() {
        clear();
    }

    /** Empties every field, so no field is ever null. */
    public void clear() {
        account = accountid = token = accountview = guestid = mobileinfo = logintype = sign = timestamp = memo
                = bindChannel = userinfo = region = "";
    }
}
