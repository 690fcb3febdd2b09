/*
 * Carries the game's settings into OperateCore.init. The key is fixed at construction; the other
 * settings default to false or 0 and are set by chained setters that return this. The SDK reads
 * them later through OperateCore.getConfig; for example, landscape chooses the panel animation.
 */
package cn.m4399.operate;

/**
 * The game's settings for this run of the SDK, handed to OperateCore.init.
 */
public class GameSession {
    private final String gameKey;
    private boolean landscape;
    private boolean debug;
    private int theme;

    public GameSession(String gameKey) {
        this.gameKey = gameKey;
    }

    public GameSession setLandscape(boolean landscape) {
        this.landscape = landscape;
        return this;
    }

    public GameSession setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public GameSession setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getTheme() {
        return theme;
    }
}
