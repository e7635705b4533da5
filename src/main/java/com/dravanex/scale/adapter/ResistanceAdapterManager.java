/*
 * Holds one process-wide RefResistanceAdapter slot; the holder class builds the instance on the
 * first getInstance call, and callers store an adapter with the setter and read it back with the
 * getter.
 */
package com.dravanex.scale.adapter;

public class ResistanceAdapterManager {

    private ResistanceAdapterManager() {
    }

    private static class SingletonHolder {
        private static ResistanceAdapterManager instance = new ResistanceAdapterManager();
    }

    public static ResistanceAdapterManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Null until setResistanceAdapter is called, so getResistanceAdapter can return null.
     */
    private RefResistanceAdapter mResistanceAdapter;

    public RefResistanceAdapter getResistanceAdapter() {
        return mResistanceAdapter;
    }

    public void setResistanceAdapter(RefResistanceAdapter resistanceAdapter) {
        this.mResistanceAdapter = resistanceAdapter;
    }
}
