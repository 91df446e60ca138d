/*
 * Keeps every player setting as mutable fields with defaults. createConfiguration gives a fresh
 * instance, which a host fills one field at a time through the setters or in one go with
 * populateWithRemoteConfig, then marks done with setConfigurationComplete. The VOD playlist and
 * playListPosition together pick getCurrentItem, and the position moves through its setter or
 * through incPlayListPosition and decPlayListPosition. getUrlType derives LIVE or VOD from
 * contentType.
 */
package ru.welsavia.channelone.tv1player.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.api.model.AdsSdkType;
import ru.welsavia.channelone.tv1player.api.model.ApiFormat;
import ru.welsavia.channelone.tv1player.api.model.RemoteConfig;
import ru.welsavia.channelone.tv1player.api.model.Tracking;
import ru.welsavia.channelone.tv1player.entities.ContentType;
import ru.welsavia.channelone.tv1player.entities.PlayListItem;
import ru.welsavia.channelone.tv1player.player.model.ValvoroPlayerMetaInfo;
import ru.welsavia.channelone.tv1player.player.model.VideoType;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;

/**
 * All player settings, filled from the fragment's arguments or from a remote config. A new one is
 * IN_PROGRESS, live, with the SDK's own controls layouts and safe defaults for the rest; lists are
 * never null.
 */
public class PlayerConfiguration {

    /**
     * Moves only from IN_PROGRESS to COMPLETE: setConfigurationComplete is the one writer of the
     * field, and nothing here sets it back.
     */
    public enum ConfigurationState {
        IN_PROGRESS,
        COMPLETE
    }

    private ConfigurationState configurationState = ConfigurationState.IN_PROGRESS;
    /**
     * Layout resource ids for the live, VOD and ad controls; a host replaces them through the
     * setters, and populateWithRemoteConfig leaves them alone.
     */
    private int resLiveStreamControls = R.layout.layout_live_stream_controls;
    private int resVodVideoControls = R.layout.layout_vod_video_controls;
    private int resAdControls = R.layout.layout_ad_controls;
    private boolean closeActivityWhenNegative = true;
    /**
     * Both timeouts keep 10000 and 15000 until a setter or populateWithRemoteConfig replaces them;
     * the remote config's values are copied as they are, so a 0 there replaces the default too.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 15000;
    private boolean adSendCookies;
    private String adfoxGetIdUrl;
    /**
     * Drives getUrlType; only setContentType changes it.
     */
    private ContentType contentType = ContentType.LIVE;
    private String videoTitle;
    private boolean autoPlaybackAfterResume;
    private int pauseRollDelay;
    /**
     * Starts as the empty string, and populateWithRemoteConfig turns a null from the config into
     * the empty string as well; LiveStreamApiDataSourceMapper then passes a blank value on as
     * null.
     */
    private String userAgent = "";
    /**
     * ADS_LEGACY until setAdsSdkType or the remote config's ads engine value replaces it.
     */
    private AdsSdkType adsSdkType = AdsSdkType.ADS_LEGACY;
    /**
     * The single API URL and the apiUrls list are read together; LiveStreamApiDataSourceMapper
     * hands both to CollectionUtils.createValidList.
     */
    private String apiUrl;
    private List<String> apiUrls = new ArrayList<>();
    private String apiAdUrl;
    private String apiSecureUrl;
    private String hlsSessionUrl;
    private ApiFormat apiFormat;
    private List<String> proxyTypeIpList = new ArrayList<>();
    private boolean usingAdInjections;
    private String adInjectionScheduleUrl;
    private List<String> adInjectionScheduleUrls = new ArrayList<>();
    private int scheduleRefreshPeriod;
    private List<PlayListItem> panelPlayList = new ArrayList<>();
    /**
     * Default order of stream types, MPDP then MPD then HLS. Arrays.asList gives a fixed-size
     * list, so add or remove on the default throws UnsupportedOperationException; setSrcOrder or
     * the remote config replace the list instead.
     */
    private List<VideoType> srcOrder = Arrays.asList(VideoType.MPDP, VideoType.MPD, VideoType.HLS);
    /**
     * Default of one try per URL; the remote config's value replaces it.
     */
    private int oneUrlMaxTries = 1;
    /**
     * Index into vodPlayList for getCurrentItem; starts at 0.
     */
    private int playListPosition;
    private List<PlayListItem> vodPlayList = new ArrayList<>();
    /**
     * Null until setPlaybackPosition; populateWithRemoteConfig does not touch it.
     */
    private PlaybackPosition playbackPosition;
    private Tracking tracking;
    /**
     * 0 unless the remote config gives a value; LiveStreamApiDataSourceMapper passes it on
     * unchanged.
     */
    private int cacheTimeStream;
    private boolean showDebugInfo;
    private boolean enableTnsHeartbeatDuringAds;
    private String restrictionsApiUrl;
    private List<String> restrictionsApiUrls = new ArrayList<>();
    private String restrictionsReplacementUrl;
    private long restrictionsRefreshPeriod;

    /**
     * Static factory; each call returns a new instance holding the field defaults above.
     */
    public static PlayerConfiguration createConfiguration() {
        return new PlayerConfiguration();
    }

    /** Takes every value the remote config carries; the content stays live. */
    public void populateWithRemoteConfig(RemoteConfig config) {
        // Fields the config does not carry keep their values: contentType, the controls layouts,
        // closeActivityWhenNegative, both playlists, playListPosition and playbackPosition.
        videoTitle = config.getTitle();
        apiUrl = config.getApiUrl();
        // apiUrls, adInjectionScheduleUrls and proxyTypeIpList go through orEmpty, so a null list
        // from the config becomes a new empty one.
        apiUrls = orEmpty(config.getApiUrls());
        apiAdUrl = config.getApiAdUrl();
        hlsSessionUrl = config.getHlsSessionUrl();
        apiFormat = config.getApiFormat();
        pauseRollDelay = config.getPauseRollDelay();
        apiSecureUrl = config.getApiSecureUrl();
        usingAdInjections = config.isUsingAdInjections();
        adInjectionScheduleUrl = config.getAdInjectionScheduleUrl();
        adInjectionScheduleUrls = orEmpty(config.getAdInjectionScheduleUrls());
        // Floors the period at ValvoroTVPlayerFragment.MIN_AD_SCHEDULE_REFRESH_PERIOD: a config
        // value of 0, or any value under that minimum, becomes the minimum, while a larger value
        // is kept. setScheduleRefreshPeriod applies no such floor.
        scheduleRefreshPeriod = Math.max(config.getScheduleRefreshPeriod(),
                ValvoroTVPlayerFragment.MIN_AD_SCHEDULE_REFRESH_PERIOD);
        autoPlaybackAfterResume = config.isAutoPlaybackAfterResume();
        connectTimeout = config.getConnectTimeout();
        readTimeout = config.getReadTimeout();
        adSendCookies = config.isAdSendCookies();
        adfoxGetIdUrl = config.getAdfoxGetIdUrl();
        userAgent = config.getUserAgent() != null ? config.getUserAgent() : "";
        showDebugInfo = config.isShowDebugInfo();
        tracking = config.getTracking();
        // Replaces the whole order list with the config's own, so the default order is gone after
        // this call.
        srcOrder = config.getSrcOrder();
        oneUrlMaxTries = config.getMaxTriesForOneUrl();
        restrictionsApiUrl = config.getRestrictionsApiUrl();
        restrictionsApiUrls = config.getRestrictionsApiUrls();
        restrictionsReplacementUrl = config.getRestrictionsReplacementUrl();
        restrictionsRefreshPeriod = config.getRestrictionsRefreshPeriod();
        proxyTypeIpList = orEmpty(config.getProxyTypeIpList());
        // getCacheTimeStream returns a boxed value, so a null is mapped to 0 before it is unboxed
        // into the int field.
        cacheTimeStream = config.getCacheTimeStream() != null ? config.getCacheTimeStream() : 0;
        adsSdkType = config.getAdsEngine();
        enableTnsHeartbeatDuringAds = config.isEnableTnsHeartbeatDuringAds();
    }

    /**
     * Returns the given list itself when it is non-null, with no copy, so later changes to the
     * caller's list show here; only null is swapped for a new, mutable ArrayList.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : new ArrayList<>();
    }

    public ConfigurationState getConfigurationState() {
        return configurationState;
    }

    public void setConfigurationComplete() {
        configurationState = ConfigurationState.COMPLETE;
    }

    public int getResLiveStreamControls() {
        return resLiveStreamControls;
    }

    public void setResLiveStreamControls(int resLiveStreamControls) {
        this.resLiveStreamControls = resLiveStreamControls;
    }

    public int getResVodVideoControls() {
        return resVodVideoControls;
    }

    public void setResVodVideoControls(int resVodVideoControls) {
        this.resVodVideoControls = resVodVideoControls;
    }

    public int getResAdControls() {
        return resAdControls;
    }

    public void setResAdControls(int resAdControls) {
        this.resAdControls = resAdControls;
    }

    public boolean isCloseActivityWhenNegative() {
        return closeActivityWhenNegative;
    }

    public void setCloseActivityWhenNegative(boolean closeActivityWhenNegative) {
        this.closeActivityWhenNegative = closeActivityWhenNegative;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isAdSendCookies() {
        return adSendCookies;
    }

    public void setAdSendCookies(boolean adSendCookies) {
        this.adSendCookies = adSendCookies;
    }

    public String getAdfoxGetIdUrl() {
        return adfoxGetIdUrl;
    }

    public void setAdfoxGetIdUrl(String adfoxGetIdUrl) {
        this.adfoxGetIdUrl = adfoxGetIdUrl;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public boolean isAutoPlaybackAfterResume() {
        return autoPlaybackAfterResume;
    }

    public void setAutoPlaybackAfterResume(boolean autoPlaybackAfterResume) {
        this.autoPlaybackAfterResume = autoPlaybackAfterResume;
    }

    public int getPauseRollDelay() {
        return pauseRollDelay;
    }

    public void setPauseRollDelay(int pauseRollDelay) {
        this.pauseRollDelay = pauseRollDelay;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public AdsSdkType getAdsSdkType() {
        return adsSdkType;
    }

    public void setAdsSdkType(AdsSdkType adsSdkType) {
        this.adsSdkType = adsSdkType;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Returns the field itself, so a caller that edits the list edits this configuration.
     */
    public List<String> getApiUrls() {
        return apiUrls;
    }

    public void setApiAdUrl(String apiAdUrl) {
        this.apiAdUrl = apiAdUrl;
    }

    public String getApiSecureUrl() {
        return apiSecureUrl;
    }

    public void setApiSecureUrl(String apiSecureUrl) {
        this.apiSecureUrl = apiSecureUrl;
    }

    public void setHlsSessionUrl(String hlsSessionUrl) {
        this.hlsSessionUrl = hlsSessionUrl;
    }

    public void setApiFormat(ApiFormat apiFormat) {
        this.apiFormat = apiFormat;
    }

    public List<String> getProxyTypeIpList() {
        return proxyTypeIpList;
    }

    public boolean isUsingAdInjections() {
        return usingAdInjections;
    }

    public void setUsingAdInjections(boolean usingAdInjections) {
        this.usingAdInjections = usingAdInjections;
    }

    public String getAdInjectionScheduleUrl() {
        return adInjectionScheduleUrl;
    }

    public void setAdInjectionScheduleUrl(String adInjectionScheduleUrl) {
        this.adInjectionScheduleUrl = adInjectionScheduleUrl;
    }

    public List<String> getAdInjectionScheduleUrls() {
        return adInjectionScheduleUrls;
    }

    public int getScheduleRefreshPeriod() {
        return scheduleRefreshPeriod;
    }

    public void setScheduleRefreshPeriod(int scheduleRefreshPeriod) {
        this.scheduleRefreshPeriod = scheduleRefreshPeriod;
    }

    public List<PlayListItem> getPanelPlayList() {
        return panelPlayList;
    }

    public void setPanelPlayList(List<PlayListItem> panelPlayList) {
        this.panelPlayList = panelPlayList;
    }

    public List<VideoType> getSrcOrder() {
        return srcOrder;
    }

    public void setSrcOrder(List<VideoType> srcOrder) {
        this.srcOrder = srcOrder;
    }

    public int getOneUrlMaxTries() {
        return oneUrlMaxTries;
    }

    public void setOneUrlMaxTries(int oneUrlMaxTries) {
        this.oneUrlMaxTries = oneUrlMaxTries;
    }

    public int getPlayListPosition() {
        return playListPosition;
    }

    public void setPlayListPosition(int playListPosition) {
        this.playListPosition = playListPosition;
    }

    /**
     * Neither step checks bounds; the position must lie within vodPlayList before getCurrentItem
     * is called.
     */
    public void incPlayListPosition() {
        playListPosition++;
    }

    public void decPlayListPosition() {
        playListPosition--;
    }

    public List<PlayListItem> getVodPlayList() {
        return vodPlayList;
    }

    public void setVodPlayList(List<PlayListItem> vodPlayList) {
        // A null list is stored as a new empty one; playListPosition is left as it was, so it may
        // need setting after the list changes.
        this.vodPlayList = orEmpty(vodPlayList);
    }

    /**
     * Reads vodPlayList at playListPosition; List.get throws IndexOutOfBoundsException when the
     * position is negative or at least the list's size, which covers every position on an empty
     * list.
     */
    public PlayListItem getCurrentItem() {
        return vodPlayList.get(playListPosition);
    }

    public PlaybackPosition getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(PlaybackPosition playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public Tracking getTracking() {
        return tracking;
    }

    /**
     * Only LIVE maps to UrlType.LIVE; every other content type, and a null contentType, gives
     * UrlType.VOD.
     */
    public ValvoroPlayerMetaInfo.UrlType getUrlType() {
        return contentType == ContentType.LIVE ? ValvoroPlayerMetaInfo.UrlType.LIVE
                : ValvoroPlayerMetaInfo.UrlType.VOD;
    }

    public int getCacheTimeStream() {
        return cacheTimeStream;
    }

    public boolean isShowDebugInfo() {
        return showDebugInfo;
    }

    public boolean isEnableTnsHeartbeatDuringAds() {
        return enableTnsHeartbeatDuringAds;
    }

    public String getRestrictionsApiUrl() {
        return restrictionsApiUrl;
    }

    public List<String> getRestrictionsApiUrls() {
        return restrictionsApiUrls;
    }

    public String getRestrictionsReplacementUrl() {
        return restrictionsReplacementUrl;
    }

    /**
     * Set only by populateWithRemoteConfig; 0 until then.
     */
    public long getRestrictionsRefreshPeriod() {
        return restrictionsRefreshPeriod;
    }
}
