/*
 * Account details handed to the game after init or login, with getUid choosing which of two ids to
 * expose according to the session's game info.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.SdkSession;

/**
 *
 * User information.
 */
public final class User {

    private String uid;
    private String suid;
    private String name;
    private String nick;
    private String state;
    private boolean activated;
    private int phoneBound;
    private boolean idChecked;
    private String phoneNumber;
    private int vipState;

    /**
     * The four text fields are set to empty strings; suid and phoneNumber stay null, and the flags
     * and numbers stay false or 0.
     */
    public User() {
        uid = "";
        name = "";
        nick = "";
        state = "";
    }

    public User(String uid, String suid, String name, String nick, String state,
            boolean activated, int phoneBound, boolean checked,
            String phoneNumber, int vipState) {
        this.uid = uid;
        this.suid = suid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.activated = activated;
        this.phoneBound = phoneBound;
        this.idChecked = checked;
        this.phoneNumber = phoneNumber;
        this.vipState = vipState;
    }

    @Override
    public String toString() {
        return "User: [" + getUid() + "," + name + ", " + nick + ", " + state + "]";
    }

    public String getUid() {
        // Returns suid only when game info exists and has suid enabled; otherwise it returns uid,
        // so a missing game info falls back to uid. toString goes through this too.
        if (SdkSession.getInstance().getGameInfo() != null
                && SdkSession.getInstance().getGameInfo().isSuidEnabled()) {
            return suid;
        } else {
            return uid;
        }
    }

    /**
     * Raw suid, regardless of the game-info setting.
     */
    protected String getSuid() {
        return suid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isIdChecked() {
        return idChecked;
    }

    public int getPhoneBound() {
        return phoneBound;
    }

    public int getVipState() {
        return vipState;
    }
}
