package ru.welsavia.channelone.tv1player.videoPanel;

/**
 * Told when the live panel's preview list is lowered (hidden) or raised (shown).
 */
public interface PanelShowCallback {

    void panelHided();

    void panelShowed();

}
