package com.dh.log.game;

/**
 * The game's base values sent with each event, read from the cached gameUserInfo.
 */
public class DHGameBaseInfo {
    /**
     * The public field names become the event's param keys when DHGameHandler reads them.
     */
    public String areaId;
    public String roleId;
    public String roleName;
}
