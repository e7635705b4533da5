package com.dravanex.scale.adapter;

/**
 * Process-wide holder for one FatAndBmiLevelAdapter; it stays null until setLevelAdapter is
 * called, and the service then uses the default adapter.
 */
public class LevelAdapterManager {

    private LevelAdapterManager() {
    }

    private static class SingletonHolder {
        private static LevelAdapterManager instance = new LevelAdapterManager();
    }

    public static LevelAdapterManager getInstance() {
        return SingletonHolder.instance;
    }

    private FatAndBmiLevelAdapter mLevelAdapter;

    public FatAndBmiLevelAdapter getLevelAdapter() {
        return mLevelAdapter;
    }

    public void setLevelAdapter(FatAndBmiLevelAdapter levelAdapter) {
        this.mLevelAdapter = levelAdapter;
    }
}
