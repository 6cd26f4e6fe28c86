/*
 * Mutable holder for one gamepkg_list row. GamePkgDao.findByGameId fills it column by column, and
 * GamePkgDao.save takes it back but reads only the game id and the float circle flag. The flag and
 * the size are plain ints as stored in the table, and no field is checked or given a default
 * beyond Java's zero and null.
 */
package cn.velnebex.aider.ttpao.io.db.model;

/**
 * The game's platform info and the user's float circle choice: one row of gamepkg_list.
 */
public final class FloatSettings {
    private int gameId;
    private String gameName;
    /**
     * Kept as an int, not a boolean, to match the table column that save writes.
     */
    private int floatCircleOpen;
    private String category;
    private String lastTextVer;
    private String downUrl;
    private String iconUrl;
    /**
     * Read from its column as an int, so it cannot hold values above Integer.MAX_VALUE.
     */
    private int size;

    public final int getGameId() {
        return gameId;
    }

    public final void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public final String getGameName() {
        return gameName;
    }

    public final void setGameName(String gameName) {
        this.gameName = gameName;
    }

    /**
     * 1 when the float circle is shown over the game, 0 when the user turned it off.
     */
    public final int getFloatCircleOpen() {
        return floatCircleOpen;
    }

    public final void setFloatCircleOpen(int floatCircleOpen) {
        this.floatCircleOpen = floatCircleOpen;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final String getLastTextVer() {
        return lastTextVer;
    }

    public final void setLastTextVer(String lastTextVer) {
        this.lastTextVer = lastTextVer;
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public final void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }
}
