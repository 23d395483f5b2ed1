package listeners;

/**
 * Told by MapLevelSelector when its level strip opens or closes and when a level is picked.
 */
public interface SignalInfoListener {
    void onSelectorExpanded();

    void onSelectorCollapsed();

    /**
     * level is the value of the picked option: 6, 5, 4, 3 or 0 for a network type, or
     * Integer.MAX_VALUE for "all".
     */
    void onLevelSelected(int level);
}
