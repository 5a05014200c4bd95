/*
 * Carries a header title plus two extra values for the TV browse sidebar: a drawable resource
 * shown as the row icon, and a public id that callers compare against the constants below.
 */
package com.cynovel.staroeradio.tv;

import androidx.leanback.widget.HeaderItem;

public class CustomHeaderItem extends HeaderItem {
    public static final int MAIN = 100;
    public static final int FAVORITES = 200;
    public static final int ARTISTS = 300;
    public static final int PLAYLISTS = 400;
    public static final int PERSONAL_PAGE = 500;
    public static final int LOGOUT = 600;
    public static final int RADIO_OFF = 100500;

    /**
     * Stays -100 until a caller assigns one of the constants.
     */
    public int headerItemId = -100;
    private int icon;

    public CustomHeaderItem(long id, String name) {
        super(id, name);
    }

    public CustomHeaderItem(String name) {
        super(name);
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
