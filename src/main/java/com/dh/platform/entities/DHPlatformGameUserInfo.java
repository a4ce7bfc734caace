package com.dh.platform.entities;

/**
 * The game role, as cached under "gameUserInfo" by DHPlatform.setGameUserInfo.
 */
public class DHPlatformGameUserInfo {

    private int areaId;
    private String roleId;
    private String roleName;

    /**
     * Getters only; nothing in this class sets the fields.
     */
    public int getAreaId() {
        return areaId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }
}
