/*
 * Hosts a player that plays either a live stream or a VOD playlist, with pre-, mid-, post- and
 * pause-roll ads reported to a listener. Settings come from the fragment arguments in onCreate or,
 * when a remote config URL is given, from a Retrofit call started in onViewCreated. Both paths
 * then build the statistics tracker, the preview list and the player, in that order. Live content
 * fetches stream info through a LiveStreamInfoProvider and takes source URLs from a
 * LiveStreamInfoResolver; VOD content takes its source from the current playlist item. Player
 * events arrive through completionCallbacks, which update the ad and main-video flags, fall back
 * to other sources on errors, advance the playlist and show retry dialogs whose answers come back
 * through the dialog listener methods.
 */
package ru.welsavia.channelone.tv1player.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.welsavia.channelone.tv1player.R;
import ru.welsavia.channelone.tv1player.ValvoroSDK;
import ru.welsavia.channelone.tv1player.api.LiveStreamInfoProvider;
import ru.welsavia.channelone.tv1player.api.PlayerConfigApi;
import ru.welsavia.channelone.tv1player.api.RetrofitOkHttpClient;
import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient;
import ru.welsavia.channelone.tv1player.api.model.AdsSdkType;
import ru.welsavia.channelone.tv1player.api.model.ApiFormat;
import ru.welsavia.channelone.tv1player.api.model.Config;
import ru.welsavia.channelone.tv1player.api.model.JsonRpcResult;
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource;
import ru.welsavia.channelone.tv1player.api.model.RemoteConfig;
import ru.welsavia.channelone.tv1player.api.model.Tracking;
import ru.welsavia.channelone.tv1player.dialog.SelectDialogFragment;
import ru.welsavia.channelone.tv1player.dialog.SimpleDialogFragment;
import ru.welsavia.channelone.tv1player.entities.ContentType;
import ru.welsavia.channelone.tv1player.entities.DrmInfo;
import ru.welsavia.channelone.tv1player.entities.PlayListItem;
import ru.welsavia.channelone.tv1player.entities.Quality;
import ru.welsavia.channelone.tv1player.exceptions.AdConfigFetchException;
import ru.welsavia.channelone.tv1player.exceptions.EmptyUrlsQueueException;
import ru.welsavia.channelone.tv1player.player.model.GeoInfo;
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo;
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource;
import ru.welsavia.channelone.tv1player.player.model.SourceInfo;
import ru.welsavia.channelone.tv1player.player.model.VideoType;
import ru.welsavia.channelone.tv1player.player.model.mapper.GeoInfoMapper;
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatiscticCallbacks;
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker;
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingConfigMapper;
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingInfo;
import ru.welsavia.channelone.tv1player.util.DeviceChecker;
import ru.welsavia.channelone.tv1player.util.DrmUtils;
import ru.welsavia.channelone.tv1player.util.Loggi;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;
import ru.welsavia.channelone.tv1player.util.QualitySettingHelper;
import ru.welsavia.channelone.tv1player.videoPanel.PanelShowCallback;
import ru.welsavia.channelone.tv1player.videoPanel.VideoPanelAdapter;
import ru.welsavia.channelone.tv1player.widget.AdVideoControlsView;
import ru.welsavia.channelone.tv1player.widget.LiveStreamControlsView;
import ru.welsavia.channelone.tv1player.widget.VodVideoControlsView;

public class ValvoroTVPlayerFragment extends BaseFragment implements
    SimpleDialogFragment.DialogActionsListener,
    SelectDialogFragment.DialogActionsListener {

  private static final String TAG = ValvoroTVPlayerFragment.class.getSimpleName();

  /**
   * Bundle keys written by onSaveInstanceState, but only while a player exists, and read back by
   * restoreState.
   */
  private static final String STATE_PLAYBACK_POSITION = "video_playback_position";
  private static final String STATE_PLAYLIST_POSITION = "video_playlist_position";
  private static final String STATE_PRE_ROLL_COMPLETED = "pre_roll_completed";
  private static final String STATE_MAIN_VIDEO_PLAYBACK_COMPLETED = "main_video_playback_completed";
  private static final String STATE_CLOSE_ACTIVITY_ON_RELEASE = "is_need_close_activity_on_release";

  /**
   * Retries allowed on one source before markSteamsAsNotWorked gives it up. The counter climbs
   * from 0 to 5, so a source fails six times in all before the fallback moves on.
   */
  private static final int ONE_TYPE_STREAM_MAX_ERRORS_COUNT = 5;
  /**
   * Request codes attached to the dialogs as their target. onPositive does not read them; it
   * branches on the configuration state instead.
   */
  private static final int LIVE_STREAM_INFO_ERROR_REQUEST_CODE = 110;
  private static final int QUALITY_REQUEST_CODE = 111;
  private static final int REMOTE_CONFIG_ERROR_REQUEST_CODE = 112;
  private static final String TAG_MESSAGE_DIALOG = "message_dialog";
  /**
   * Length in milliseconds of every margin and padding animation started from configVideoPanel.
   */
  public static final int DURATION = 300;
  /**
   * Lower bound in milliseconds applied to the ad schedule refresh period read from the arguments.
   */
  static final int MIN_AD_SCHEDULE_REFRESH_PERIOD = 10_000;

  private VodVideoControlsView mVodVideoPanel;
  private LiveStreamControlsView mLiveStreamVideoPanel;
  private AdVideoControlsView mAdVideoPanel;
  private PlayerView simpleExoPlayerView;
  private ViewGroup playerContainer;
  private TextView debugInfo;
  private ImageView valvoroLogo;
  private TextView defaultBlackoutMessage;
  private ProgressBar progressBar;

  private LiveStreamInfoResolver liveStreamInfoResolver;
  private DrmInfo drmInfo;
  private PlayerConfiguration mPlayerConfiguration;
  private GeoInfo mGeoInfo;

  private ValvoroStatiscticCallbacks mValvoroTrackerCallbacks;
  private ValvoroTvPlayerApi mValvoroTVPlayer;
  /**
   * True from restoreState until the next startPlayer. While it is true, starts pass
   * needUpdatePositionFromStart as false.
   */
  private boolean mRestoring;
  /**
   * Set when a pre-roll completes or fails, and saved across recreation. While it is set, starts
   * pass null instead of the pre-roll URLs, so the ad is not played again.
   */
  private boolean mPreRollCompleted;
  /**
   * Used with mPreRollCompleted and mMainVideoPlaybackCompleted in releasePlayer to decide whether
   * the activity is finished.
   */
  private boolean mMainVideoWasStarted;
  private boolean mMainVideoPlaybackCompleted;
  /**
   * VOD source fallback flags. markSteamsAsNotWorked sets them in order, getVodVideoSource reads
   * them, and a retry from an error dialog clears both.
   */
  private boolean mpegDashError;
  private boolean widevineError;
  /**
   * Consecutive main-video errors on the current source. It is reset to 0 when that source is
   * given up.
   */
  private int retryCount;
  /**
   * Set by a dialog retry, so the next restartPlayer of live content fetches fresh stream info
   * instead of reusing the current resolver.
   */
  private boolean isNeedToGetNewLiveStreamInfo;
  /**
   * Retrofit calls still in flight. Each is added when enqueued and removed in its callback, so
   * onDestroyView can cancel whatever is still pending.
   */
  private List<Call> activeCalls;
  /**
   * True between onPause and onResume. It is passed to player start, so a player started in the
   * background starts hidden.
   */
  private boolean isHidden;

  /**
   * Must be set before the preview list is built, because setVodPlaylist hands this callback to
   * the adapter it creates.
   */
  public void setPanelCallback(VideoPanelAdapter.Callback panelCallback) {
    this.panelCallback = panelCallback;
  }

  /**
   * Handed to the live controls in setupPreviewList, so it only takes effect if set before
   * configuration completes.
   */
  public void setPanelShowCallback(PanelShowCallback panelShowCallback) {
    this.panelShowCallback = panelShowCallback;
  }

  private PanelShowCallback panelShowCallback;
  private VideoPanelAdapter.Callback panelCallback;
  private RecyclerView videoPreviewList;

  /**
   * Provider whose live stream info request is pending. playlistListener clears it on a result,
   * and cancelActiveLiveStreamInfoProviderCall clears it on cancel.
   */
  private LiveStreamInfoProvider currentProvider = null;
  /**
   * Passed to releasePlayer from onDestroyView. It is saved with the instance state and restored
   * with true as the default.
   */
  private boolean closeActivityOnRelease = true;

  /**
   * This no-op default lets callbacks call the listener without null checks.
   * setValvoroTVPlayerListener ignores null and keeps it.
   */
  private ValvoroTVPlayerListener mValvoroTVPlayerListener = new ValvoroTVPlayerListener() {
    @Override
    public void onInitValvoroTVPlayer(ValvoroTvPlayerApi valvoroTVPlayer) {

    }

    @Override
    public void onAdvertValvoroTVPlayer(boolean advertPlay) {

    }

    @Override
    public void onPausedAdvertValvoroTVPlayer() {

    }

    @Override
    public void onErrorValvoroTVPlayer(String errorType, VideoPlayer.ErrorCode code,
        boolean isFatal) {

    }

    @Override
    public void onMetadataUpdate(Metadata metadata, String interactionId) {

    }

    @Override
    public void onMute(boolean mute) {

    }

    @Override
    public void onPlayClick() {

    }

    @Override
    public void onPauseClick() {

    }

    @Override
    public void onStopClick() {

    }

    @Override
    public void onNextClick() {

    }

    @Override
    public void onPreviousClick() {

    }

    @Override
    public void onSeek(int value) {

    }

    @Override
    public void onQualityClick() {

    }

    @Override
    public void onPlaylistNext() {

    }

    @Override
    public void onSkipNext() {

    }

    @Override
    public void onSkipPrevious() {

    }
  };

  /**
   * Overrides set by configurePaddings. A value of -1 means unset, and configVideoPanel then uses
   * the value derived from the navigation bar.
   */
  private int bottomPaddingSetting = -1;
  private int bottomMarginSetting = -1;
  private int rightPaddingSetting = -1;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  /**
   * Builds the configuration from the arguments before restoring saved state, so the restored
   * playback and playlist positions overwrite the ones the arguments supplied.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    Loggi.d(TAG, "onCreate");

    super.onCreate(savedInstanceState);

    activeCalls = new ArrayList<>();
    setupCookieHandler();
    mPlayerConfiguration = setupConfiguration();
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Loggi.d(TAG, "onCreateView");

    // The ad controls layout and the live or VOD controls layout are inflated straight into the
    // root of the base layout. initPlayerUi can then find all three panels by id.
    View v = inflater.inflate(R.layout.fragment_valvoro_player, container, false);
    int adControlViewRes = mPlayerConfiguration.getResAdControls();
    int videoControlViewRes =
        isLiveContent() ? mPlayerConfiguration.getResLiveStreamControls()
            : mPlayerConfiguration.getResVodVideoControls();

    inflater.inflate(adControlViewRes, (ViewGroup) v, true);
    inflater.inflate(videoControlViewRes, (ViewGroup) v, true);
    return v;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    Loggi.d(TAG, "onViewCreated");

    super.onViewCreated(view, savedInstanceState);

    // The views must be looked up before configVideoPanel and the player setup below, because both
    // use these fields.
    initAdContainer(view);
    initVitinaLogo(view);
    initDefaultBlackoutMessageView(view);
    initPlayerUi(view);
    initDebugInfoView(view);
    configVideoPanel(view, getResources().getConfiguration().orientation);
    // COMPLETE when local arguments were read in onCreate. IN_PROGRESS while a remote config is
    // pending; the player is then built in the remote config callback instead.
    switch (mPlayerConfiguration.getConfigurationState()) {
      case COMPLETE:
        setupPreviewList();
        // The tracker must exist before initializePlayer, because createPlayer passes
        // mValvoroTrackerCallbacks to the player.
        initDefaultValvoroTracker(mPlayerConfiguration.getTracking());
        initializePlayer();
        break;
      case IN_PROGRESS:
        initializePlayerFromRemoteConfig();
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only players that implement ValvoroTvPlayerLifecycleBehaviour receive the visibility and
    // background calls made in onResume, onStart, onPause and onStop.
    isHidden = false;
    if (mValvoroTVPlayer != null && mValvoroTVPlayer instanceof ValvoroTvPlayerLifecycleBehaviour) {
      ((ValvoroTvPlayerLifecycleBehaviour) mValvoroTVPlayer).setHiddenState(false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    Loggi.d(TAG, "onStart");

    if (mValvoroTVPlayer != null && mValvoroTVPlayer instanceof ValvoroTvPlayerLifecycleBehaviour) {
      ((ValvoroTvPlayerLifecycleBehaviour) mValvoroTVPlayer).resumeFromBackground();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    isHidden = true;
    if (mValvoroTVPlayer != null && mValvoroTVPlayer instanceof ValvoroTvPlayerLifecycleBehaviour) {
      ((ValvoroTvPlayerLifecycleBehaviour) mValvoroTVPlayer).setHiddenState(true);
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    Loggi.d(TAG, "onStop");

    if (mValvoroTVPlayer != null && mValvoroTVPlayer instanceof ValvoroTvPlayerLifecycleBehaviour) {
      ((ValvoroTvPlayerLifecycleBehaviour) mValvoroTVPlayer).hidePlayer();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    Loggi.d(TAG, "onDestroyView");

    // Cancelling the pending remote config call and live info request stops their callbacks from
    // building a player after the view is gone. releasePlayer then stops the player and may finish
    // the activity.
    for (Call c : activeCalls) {
      c.cancel();
    }
    cancelActiveLiveStreamInfoProviderCall();
    releasePlayer(closeActivityOnRelease);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // getView is null once the view is destroyed. Otherwise the panels are laid out again for the
    // new orientation.
    if (getView() != null) {
      configVideoPanel(getView(), newConfig.orientation);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Nothing is saved while no player exists. A later restoreState then reads false, 0 and null,
    // and true for closeActivityOnRelease.
    if (mValvoroTVPlayer != null) {
      Loggi.d(TAG, "onSaveInstanceState"
          + "mPreRollCompleted="
          + mPreRollCompleted
          + " playListPosition="
          + (mPlayerConfiguration.getPlayListPosition())
          + " mValvoroTVPlayer.getCurrentPlaybackPosition()="
          + mValvoroTVPlayer.getCurrentPlaybackPosition());

      outState.putBoolean(STATE_PRE_ROLL_COMPLETED, mPreRollCompleted);
      outState.putBoolean(STATE_MAIN_VIDEO_PLAYBACK_COMPLETED, mMainVideoPlaybackCompleted);
      // The window index and the offset within it are stored together as one PlaybackPosition,
      // which restoreState puts back into the configuration.
      outState.putSerializable(STATE_PLAYBACK_POSITION, new PlaybackPosition(
          mValvoroTVPlayer.getCurrentWindowIndex(),
          mValvoroTVPlayer.getCurrentPlaybackPosition()));
      outState.putInt(STATE_PLAYLIST_POSITION, mPlayerConfiguration.getPlayListPosition());
      outState.putBoolean(STATE_CLOSE_ACTIVITY_ON_RELEASE, closeActivityOnRelease);
    }
  }

  /**
   * The logo and progress bar stay visible until startPlayer hides them. The blackout and
   * dialog-negative paths hide only the progress bar.
   */
  private void initVitinaLogo(View view) {
    valvoroLogo = view.findViewById(R.id.logo_valvoro);
    progressBar = view.findViewById(R.id.progress_bar);
    showValvoroLogo();
  }

  private void initDefaultBlackoutMessageView(View view) {
    defaultBlackoutMessage = view.findViewById(R.id.blackout_default_message);
    defaultBlackoutMessage.setVisibility(View.GONE);
  }

  private void initPlayerUi(View view) {
    mLiveStreamVideoPanel = view.findViewById(R.id.live_stream_controls);
    mVodVideoPanel = view.findViewById(R.id.vod_video_controls);
    mAdVideoPanel = view.findViewById(R.id.ad_video_controls);
    mAdVideoPanel.gone();
    simpleExoPlayerView = view.findViewById(R.id.player_view);
    // The built-in controller is turned off; the fragment's own control panels drive playback.
    simpleExoPlayerView.setUseController(false);
    simpleExoPlayerView.requestFocus();
  }

  private void initDebugInfoView(View view) {
    debugInfo = view.findViewById(R.id.debug_info);
    debugInfo.setVisibility(View.GONE);
  }

  /**
   * Installs the shared cookie manager as the process-wide default for java.net connections. The
   * reference comparison skips the call when it is already installed.
   */
  private void setupCookieHandler() {
    if (CookieHandler.getDefault() != DefaultValues.DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(DefaultValues.DEFAULT_COOKIE_MANAGER);
    }
  }

  /**
   * Control layouts and the close behaviour always come from the arguments. Everything else is
   * read only when no remote config URL is given; otherwise the remote response fills it in later.
   */
  private PlayerConfiguration setupConfiguration() {
    PlayerConfiguration configuration = PlayerConfiguration.createConfiguration();
    initPlayerControls(configuration);
    initOptionalPlayerBehaviour(configuration);
    if (!isRemoteConfigProvided()) {
      initLocalPlayerConfig(configuration);
    }
    return configuration;
  }

  private boolean isRemoteConfigProvided() {
    // A missing or empty arg_remote_config_url means the configuration is local.
    return getArguments() != null && !getArguments().getString("arg_remote_config_url", "").isEmpty();
  }

  /**
   * For live content this wires the preview list and the panel callback, then hides the live
   * panel. For VOD it only hides the VOD panel. Either way the controls start hidden.
   */
  private void setupPreviewList() {
    if (getContentType().equals(ContentType.LIVE)) {
      videoPreviewList = mLiveStreamVideoPanel.findViewById(R.id.videoPreviewList);
      mLiveStreamVideoPanel.setCallback(panelShowCallback);
      // A live controls layout may leave the preview list out.
      if (videoPreviewList != null) setVodPlaylist();
      mLiveStreamVideoPanel.gone();
    } else {
      mVodVideoPanel.gone();
    }
  }

  private void initializePlayerFromRemoteConfig() {
    // An empty URL is used when there are no arguments.
    String remoteUrl = getArguments() != null ? getArguments().getString("arg_remote_config_url", "")
        : "";
    Call<JsonRpcResult<Config<RemoteConfig>>> call =
        RetrofitSimpleClient.getClient().create(PlayerConfigApi.class).getRemoteConfig(remoteUrl);
    // Tracked so onDestroyView can cancel it if the view goes away before the response.
    activeCalls.add(call);
    call.enqueue(new Callback<JsonRpcResult<Config<RemoteConfig>>>() {
      @Override
      public void onResponse(Call<JsonRpcResult<Config<RemoteConfig>>> originalCall,
          Response<JsonRpcResult<Config<RemoteConfig>>> response) {
        // Removed first, whatever the outcome, so the list holds only pending calls.
        activeCalls.remove(originalCall);
        // Any level of the JSON-RPC envelope may be null. A missing level, an unsuccessful HTTP
        // status or a config that isActual rejects all end in the remote config error dialog. Its
        // retry runs this method again through onPositive.
        if (response.isSuccessful() && response.body() != null &&
            response.body().getResult() != null && response.body().getResult().getConfig() != null) {
          RemoteConfig remoteConfig = response.body().getResult().getConfig();
          if (remoteConfig.isActual()) {
            mPlayerConfiguration.populateWithRemoteConfig(remoteConfig);
            Loggi.d(remoteConfig.toString());
            // Marked complete before the tracker and player are built. A later error dialog's
            // retry then takes the COMPLETE branch and restarts the player instead of fetching the
            // config again.
            mPlayerConfiguration.setConfigurationComplete();
            initDefaultValvoroTracker(mPlayerConfiguration.getTracking());
            setupPreviewList();
            initializePlayer();
          } else {
            showRemoteConfigErrorDialog();
          }
        } else {
          showRemoteConfigErrorDialog();
        }
      }

      @Override
      public void onFailure(Call<JsonRpcResult<Config<RemoteConfig>>> call, Throwable t) {
        // The state is still IN_PROGRESS here, so retrying from the network dialog fetches the
        // remote config again.
        Loggi.e("GET_REMOTE_CONFIG_ERROR ", t);
        activeCalls.remove(call);
        showNetworkErrorDialog();
      }

    });
  }

  /**
   * Each of the three control layout ids falls back to the library's default layout when its
   * argument is missing.
   */
  private void initPlayerControls(PlayerConfiguration mPlayerConfiguration) {
    if (getArguments() != null) {
      mPlayerConfiguration.setResLiveStreamControls(getArguments()
          .getInt("arg_res_live_stream_controls", R.layout.layout_live_stream_controls));

      mPlayerConfiguration.setResVodVideoControls(
          getArguments().getInt("arg_res_vod_controls", R.layout.layout_vod_video_controls));

      mPlayerConfiguration
          .setResAdControls(getArguments().getInt("arg_res_ad_controls", R.layout.layout_ad_controls));
    }
  }

  private void initOptionalPlayerBehaviour(PlayerConfiguration mPlayerConfiguration) {
    if (getArguments() != null) {
      mPlayerConfiguration.setCloseActivityWhenNegative(
          getArguments().getBoolean("close_activity_when_negative", true));
    }
  }

  /**
   * Reads every local setting, each with its own default. With null arguments nothing is set and
   * the configuration is never marked complete.
   */
  private void initLocalPlayerConfig(PlayerConfiguration mPlayerConfiguration) {
    if (getArguments() != null) {
      mPlayerConfiguration
          .setConnectTimeout(getArguments().getInt("arg_connect_timeout", 10000));
      mPlayerConfiguration
          .setReadTimeout(getArguments().getInt("arg_read_timeout", 15000));
      mPlayerConfiguration.setAdSendCookies(getArguments().getBoolean("arg_ad_send_cookies", false));
      mPlayerConfiguration.setAdfoxGetIdUrl(getArguments().getString("arg_adfox_getid_url", ""));
      mPlayerConfiguration
          .setContentType((ContentType) getArguments().getSerializable("arg_content_type"));
      mPlayerConfiguration.setVideoTitle(getArguments().getString("arg_video_title"));
      mPlayerConfiguration
          .setAutoPlaybackAfterResume(getArguments().getBoolean("arg_auto_playback_after_resume", false));
      mPlayerConfiguration.setPauseRollDelay(getArguments().getInt("arg_pauseroll_delay", 0));
      mPlayerConfiguration.setUserAgent(getArguments().getString("arg_user_agent", ""));
      // ADS_LEGACY is used when arg_as_sdk_type is missing; createPlayer picks the player class
      // from this value.
      mPlayerConfiguration.setAdsSdkType(getArguments().getSerializable("arg_as_sdk_type") == null
          ? AdsSdkType.ADS_LEGACY
          : (AdsSdkType) getArguments().getSerializable("arg_as_sdk_type"));
      mPlayerConfiguration.setApiUrl(getArguments().getString("arg_api_url"));
      mPlayerConfiguration.setApiAdUrl(getArguments().getString("arg_api_ad_url"));
      mPlayerConfiguration.setApiSecureUrl(getArguments().getString("arg_api_secure_url", ""));
      mPlayerConfiguration.setHlsSessionUrl(getArguments().getString("arg_api_hls_url"));
      mPlayerConfiguration
          .setApiFormat((ApiFormat) getArguments().getSerializable("arg_api_format"));
      mPlayerConfiguration
          .setUsingAdInjections(getArguments().getBoolean("arg_using_ad_injections", false));

      // The schedule URL and refresh period are read only when ad injections are enabled.
      if (mPlayerConfiguration.isUsingAdInjections()) {
        mPlayerConfiguration
            .setAdInjectionScheduleUrl(getArguments().getString("arg_api_ad_schedule_url"));
        int refreshPeriod = getArguments()
            .getInt("arg_ad_schedule_refresh_period", 20_000);
        // Clamp to the minimum. For example, 5000 becomes 10000, while the default of 20000 and a
        // value of 30000 are kept.
        refreshPeriod =
            refreshPeriod < MIN_AD_SCHEDULE_REFRESH_PERIOD ? MIN_AD_SCHEDULE_REFRESH_PERIOD
                : refreshPeriod;
        mPlayerConfiguration.setScheduleRefreshPeriod(refreshPeriod);
      }
      // A value of the wrong type throws inside the try and is only logged, leaving the panel
      // playlist unset. A missing value becomes an empty list.
      try {
        ArrayList<PlayListItem> panelPlayList =
            (ArrayList<PlayListItem>) getArguments().getSerializable("arg_panel_video_play_list");
        mPlayerConfiguration.setPanelPlayList(panelPlayList != null ? panelPlayList
            : new ArrayList<>());
      } catch (Exception e) {
        Loggi.d(TAG, e.toString());
      }

      // Default source order MPDP, MPD, HLS. It is used when arg_src_order is missing or not a
      // list of VideoType, and it later goes to LiveStreamInfoResolver.
      List<VideoType> videoTypes = new ArrayList<>();
      videoTypes.add(VideoType.MPDP);
      videoTypes.add(VideoType.MPD);
      videoTypes.add(VideoType.HLS);

      List<VideoType> srcOrder = null;
      try {
        srcOrder = getArguments().getSerializable("arg_src_order") != null ? (ArrayList<VideoType>)
            getArguments().getSerializable("arg_src_order") : videoTypes;
      } catch (Exception e) {
        Loggi.d(TAG, e.toString());
      }

      if (srcOrder == null) {
        srcOrder = videoTypes;
      }
      mPlayerConfiguration.setSrcOrder(srcOrder);
      // Tries per URL, default 1, handed to LiveStreamInfoResolver along with the source order.
      mPlayerConfiguration
          .setOneUrlMaxTries(getArguments().getInt("arg_url_max_tries", 1));

      mPlayerConfiguration.setPlayListPosition(
          getArguments().getInt("arg_vod_video_play_list_position", 0));

      // The start offset is taken from the playlist item at the configured position. An index
      // outside the list throws inside the try and is logged; by then the playlist has already
      // been stored.
      try {
        List<PlayListItem> playList =
            (ArrayList<PlayListItem>) getArguments().getSerializable("arg_vod_video_play_list");
        mPlayerConfiguration.setVodPlayList(playList);
        if (playList != null) {
          mPlayerConfiguration.setPlaybackPosition(
              playList.get(mPlayerConfiguration.getPlayListPosition()).getPlaybackPosition());
        }
      } catch (Exception e) {
        Loggi.d(TAG, e.toString());
      }

      // Reached only when arguments exist. This is what makes onViewCreated take the COMPLETE
      // branch.
      mPlayerConfiguration.setConfigurationComplete();
      Loggi.d(TAG, mPlayerConfiguration.getContentType().name());
    }
  }

  /**
   * Runs after setupConfiguration, so these values replace the ones taken from the arguments. It
   * also sets mRestoring, so the first start after recreation passes false for
   * needUpdatePositionFromStart.
   */
  private void restoreState(Bundle savedInstanceState) {
    mRestoring = true;
    mPreRollCompleted = savedInstanceState.getBoolean(STATE_PRE_ROLL_COMPLETED);
    mPlayerConfiguration.setPlaybackPosition(
        ((PlaybackPosition) savedInstanceState.getSerializable(STATE_PLAYBACK_POSITION)));
    mPlayerConfiguration.setPlayListPosition(
        savedInstanceState.getInt(STATE_PLAYLIST_POSITION, 0));
    mMainVideoPlaybackCompleted = savedInstanceState.getBoolean(STATE_MAIN_VIDEO_PLAYBACK_COMPLETED);
    closeActivityOnRelease = savedInstanceState.getBoolean(STATE_CLOSE_ACTIVITY_ON_RELEASE, true);

    Loggi.d(TAG, "onCreate :: playBackPosition=" + mPlayerConfiguration.getPlaybackPosition()
        + " playListPosition="
        + mPlayerConfiguration.getPlayListPosition()
        + " mRestoring="
        + mRestoring);
  }

  public void setCloseActivityOnRelease(boolean closeActivityOnRelease) {
    this.closeActivityOnRelease = closeActivityOnRelease;
  }

  /**
   * A null argument is ignored, which keeps the no-op default in place.
   */
  public void setValvoroTVPlayerListener(ValvoroTVPlayerListener valvoroTVPlayerListener) {
    if (valvoroTVPlayerListener != null) {
      this.mValvoroTVPlayerListener = valvoroTVPlayerListener;
    }
  }

  /**
   * Only valid after onViewCreated, because simpleExoPlayerView is assigned in initPlayerUi.
   */
  public void setPlayerViewFillType(int fillType) {
    simpleExoPlayerView.setResizeMode(fillType);
  }

  /**
   * Each call builds a new adapter filled from the panel playlist. videoPreviewList must already
   * be found, which setupPreviewList checks before calling.
   */
  public void setVodPlaylist() {
    VideoPanelAdapter panelAdapter = new VideoPanelAdapter(getActivity());
    videoPreviewList.setAdapter(panelAdapter);
    panelAdapter.swapData(mPlayerConfiguration.getPanelPlayList());
    panelAdapter.setCallback(panelCallback);
  }

  /**
   * Waits for the next global layout, when the root view has its real height, then animates the
   * controls and the player view clear of the navigation bar for the given orientation. It runs
   * from onViewCreated and from onConfigurationChanged.
   */
  private void configVideoPanel(View view, int orientation) {
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          SystemUiBarSize systemUiBarSize = new SystemUiBarSize(activity);
          // skip when the reported navigation bar takes more than a quarter of the screen
          if (systemUiBarSize.getNavigationBarHeight()
              > view.getRootView().getHeight() / 4) {
            return;
          }

          // In portrait the bar is at the bottom; in landscape it is on the right. With a 126 px
          // bar the bottom margin, right padding and bottom padding are (126, 0, 126) in portrait
          // and (0, 126, 0) in landscape.
          int bottomMargin = orientation == Configuration.ORIENTATION_PORTRAIT ? systemUiBarSize
              .getNavigationBarHeight() : 0;
          int rightPadding =
              orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : systemUiBarSize
                  .getNavigationBarHeight();
          int bottomPadding =
              orientation == Configuration.ORIENTATION_PORTRAIT ? systemUiBarSize
                  .getNavigationBarHeight() : 0;
          bottomMargin = bottomMarginSetting != -1 ? bottomMarginSetting : bottomMargin;
          rightPadding = rightPaddingSetting != -1 ? rightPaddingSetting : rightPadding;
          bottomPadding = bottomPaddingSetting != -1 ? bottomPaddingSetting : bottomPadding;
          // Tablets always get a bottom margin equal to the bar height and no right padding,
          // whatever the orientation or the overrides.
          if (DeviceChecker.isTablet()) {
            bottomMargin = systemUiBarSize.getNavigationBarHeight();
            rightPadding = 0;
          }

          if (isLiveContent()) {
            FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) mLiveStreamVideoPanel.getLayoutParams();
            animateBottomMargin(params, bottomMargin, mLiveStreamVideoPanel);
            animateRightPadding(rightPadding,
                mLiveStreamVideoPanel.findViewById(R.id.qualityButton));
          } else {
            FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) mVodVideoPanel.getLayoutParams();
            animateBottomMargin(params, bottomMargin, mVodVideoPanel);
            animateRightPadding(rightPadding,
                mVodVideoPanel.findViewById(R.id.qualityButton));
          }

          // The ad panel gets the same bottom margin as the controls, and the player view itself
          // gets the bottom padding.
          FrameLayout.LayoutParams params =
              (FrameLayout.LayoutParams) mAdVideoPanel.getLayoutParams();

          animateBottomMargin(params, bottomMargin, mAdVideoPanel);
          animateBottomPadding(bottomPadding, simpleExoPlayerView);
        }
        // Removed after one run, or at once when there is no activity. Each configVideoPanel call
        // therefore lays the panels out once.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  /**
   * The bottom value serves as both the bottom padding and the bottom margin. The new values take
   * effect the next time configVideoPanel runs, at view creation or on an orientation change.
   */
  public void configurePaddings(int bottom, int right) {
    bottomPaddingSetting = bottom;
    bottomMarginSetting = bottom;
    rightPaddingSetting = right;
  }

  private void configPlayerMode(int playerMode) {
    switch (playerMode) {
      case 2:
        simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
      case 1:
        simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        break;
    }
  }

  private void animateBottomMargin(FrameLayout.LayoutParams params, int bottomMargin,
      View mVideoPanel) {
    // Animates from the current margin to the target over DURATION. Each frame writes into the
    // same LayoutParams object and requests a layout, since changing params alone does not trigger
    // one.
    ValueAnimator bottomMarginAnimator = ValueAnimator.ofInt(params.bottomMargin, bottomMargin);
    bottomMarginAnimator.addUpdateListener(animation -> {
      params.bottomMargin = (int) animation.getAnimatedValue();
      mVideoPanel.requestLayout();
    });
    bottomMarginAnimator.setDuration(DURATION);
    bottomMarginAnimator.start();
  }

  private void animateRightPadding(int rightPadding, View view) {
    // Only the right padding changes; the other three are read back each frame and kept.
    ValueAnimator rightPaddingAnimator =
        ValueAnimator.ofInt(view.getPaddingRight(), rightPadding);
    rightPaddingAnimator.addUpdateListener(animation -> {
      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
          (int) animation.getAnimatedValue(),
          view.getPaddingBottom());
      view.requestLayout();
    });
    rightPaddingAnimator.setDuration(DURATION);
    rightPaddingAnimator.start();
  }

  private void animateBottomPadding(int bottomPadding, View view) {
    ValueAnimator bottomPaddingAnimator =
        ValueAnimator.ofInt(view.getPaddingBottom(), bottomPadding);
    bottomPaddingAnimator.addUpdateListener(animation -> {
      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
          view.getPaddingRight(),
          (int) animation.getAnimatedValue());
      view.requestLayout();
    });
    bottomPaddingAnimator.setDuration(DURATION);
    bottomPaddingAnimator.start();
  }

  /**
   * Forwards metadata changes from the current player to the listener. initializePlayer registers
   * it once per created player.
   */
  private void setMetaListeners() {
    mValvoroTVPlayer.setOnMetadataChangeListener((metadata, interactionId) -> {
      mValvoroTVPlayerListener.onMetadataUpdate(metadata, interactionId);
    });
  }

  /**
   * Forwards skip button presses to the listener. restartPlayer registers them again on every new
   * player it builds.
   */
  private void setSkipListeners() {
    mValvoroTVPlayer.setOnSkipNextListener(() -> {
      mValvoroTVPlayerListener.onSkipNext();
    });
    mValvoroTVPlayer.setOnSkipPreviousListener(() -> {
      mValvoroTVPlayerListener.onSkipPrevious();
    });
  }

  private LiveStreamInfoProvider.LiveStreamPlaylistListener playlistListener =
      new LiveStreamInfoProvider.LiveStreamPlaylistListener() {
        @Override
        public void onComplete(LiveStreamInfo liveStreamInfo, boolean isFromCache) {
          // Cleared first, so a later cancelActiveLiveStreamInfoProviderCall does not try to
          // cancel a request that has already finished.
          currentProvider = null;
          // Results that arrive after the fragment is detached are dropped.
          if (isAdded()) {
            if (liveStreamInfo != null) {
              // The geo info comes from the same response and is handed to the live data source in
              // startPlayer.
              mGeoInfo = GeoInfoMapper.mapToGeInfo(liveStreamInfo);
              liveStreamInfoResolver = new LiveStreamInfoResolver(
                  liveStreamInfo,
                  mPlayerConfiguration.getSrcOrder(),
                  mPlayerConfiguration.getOneUrlMaxTries());
              // Info served from cache is reported to the tracker as an ad config fetch error.
              // Playback still goes ahead.
              if (isFromCache) {
                trackAdConfigFetchError();
              }
              startPlayer(!mRestoring);
            } else {
              showLiveStreamInfoErrorDialog();
            }
          }
        }

        @Override
        public void onError(LiveStreamInfoProvider.ErrorType errorType) {
          currentProvider = null;
          if (isAdded()) {
            switch (errorType) {
              case NETWORK:
                showNetworkErrorDialog();
                break;
              case STREAM_INFO:
                showLiveStreamInfoErrorDialog();
                break;
              case PROXY_TYPE_BLOCK:
                showProxyTypeBlockDialog();
                break;
              case PROXY_TYPE_ERROR:
                showProxyTypeErrorDialog();
                break;
            }
          }
        }
      };

  private void initializePlayer() {
    // Closes any open message dialog. This also runs after a remote config retry, where the error
    // dialog may still be showing.
    dismissDialogIfExist(TAG_MESSAGE_DIALOG);
    mValvoroTVPlayer = createPlayer();
    if (simpleExoPlayerView != null) {
      mValvoroTVPlayer.setDisplay(simpleExoPlayerView);
    }
    if (isLiveContent()) {
      LiveStreamApiDataSource liveStreamApiDataSource = LiveStreamApiDataSourceMapper
          .map(mPlayerConfiguration);
      currentProvider = new LiveStreamInfoProvider(
          RetrofitOkHttpClient
              .getClient(ValvoroSDK.getInstance(), mPlayerConfiguration.getConnectTimeout(),
                  mPlayerConfiguration.getReadTimeout()), liveStreamApiDataSource);
      // The live start is deferred: playlistListener calls startPlayer once stream info arrives.
      // VOD content starts at once.
      currentProvider.requestLiveStreamInfo(playlistListener);
    } else {
      startPlayer(!mRestoring);
    }

    // Registered right after the player is created, so they are in place before a deferred live
    // start. configureSkipControls sets the previous and next buttons from the playlist position.
    setSkipListeners();
    setMetaListeners();
    configureSkipControls();
  }

  /**
   * Both player variants receive the ad panel, the live or VOD controls, the URL type, the user
   * agent and the tracker callbacks. The modern one also receives vastContainer as
   * playerContainer. mValvoroTrackerCallbacks must already be built, which onViewCreated and the
   * remote config callback ensure.
   */
  private ValvoroTvPlayerApi createPlayer() {
    ValvoroTVPlayer player = null;

    switch (mPlayerConfiguration.getAdsSdkType()) {
      case ADS_LEGACY:
        player = new LegacyValvoroTVPlayer(
            mAdVideoPanel,
            isLiveContent() ? mLiveStreamVideoPanel : mVodVideoPanel,
            mPlayerConfiguration.getUrlType(),
            mPlayerConfiguration.getUserAgent(),
            mValvoroTrackerCallbacks,
            simpleExoPlayerView
        );
        break;
      case ADS_MODERN:
        player = new ModernValvoroTVPlayer(
            mAdVideoPanel,
            isLiveContent() ? mLiveStreamVideoPanel : mVodVideoPanel,
            mPlayerConfiguration.getUrlType(),
            mPlayerConfiguration.getUserAgent(),
            mValvoroTrackerCallbacks,
            playerContainer,
            simpleExoPlayerView
        );
        break;
    }

    return player;
  }

  private boolean isLiveContent() {
    return getContentType().equals(ContentType.LIVE);
  }

  /**
   * Called only once the configuration is complete, because the Tracking settings come from it.
   */
  private void initDefaultValvoroTracker(Tracking tracking) {
    TrackingInfo trackingInfo = TrackingConfigMapper.INSTANCE.mapConfigToInfo(tracking);
    mValvoroTrackerCallbacks = new ValvoroStatisticTracker(trackingInfo);
  }

  private void startPlayer(boolean needUpdatePositionFromStart) {
    // DRM info is worked out again on every start, because a restart may have replaced the
    // resolver.
    initDrmInfo();
    mRestoring = false;
    if (isLiveContent()) {
      SourceInfo sourceInfo = null;
      try {
        // Returns the resolver's current live source. An empty URL queue means every live source
        // is used up, so the error dialog is shown and no player is started.
        sourceInfo = liveStreamInfoResolver.getActualStreamData();
      } catch (EmptyUrlsQueueException e) {
        showLiveStreamInfoErrorDialog();
        return;
      }
      List<String> preRollUrls = liveStreamInfoResolver.getPreRollUrls();
      PlayerDataSource dataSource = PlayerDataSourceMapper.mapDataToLivePlayerDataSource(
          liveStreamInfoResolver,
          sourceInfo,
          drmInfo,
          mPlayerConfiguration,
          needUpdatePositionFromStart,
          mPreRollCompleted ? null : preRollUrls,
          mGeoInfo,
          mPlayerConfiguration.getCacheTimeStream());
      mValvoroTVPlayer.start(dataSource, completionCallbacks, isHidden);
    } else {
      List<String> preRollUrls = mPlayerConfiguration.getCurrentItem().getmPreRollUrl();
      Loggi.d(TAG, "playBackPosition=" + mPlayerConfiguration.getPlaybackPosition());
      PlayerDataSource dataSource = PlayerDataSourceMapper.mapDataToVodPlayerDataSource(
          getVodVideoSource(),
          drmInfo,
          mPlayerConfiguration,
          needUpdatePositionFromStart,
          mPreRollCompleted ? null : preRollUrls,
          mPlayerConfiguration.getCacheTimeStream());
      mValvoroTVPlayer.start(dataSource, completionCallbacks, isHidden);
    }

    // The listener receives the player after every start, including restarts and playlist moves.
    mValvoroTVPlayerListener.onInitValvoroTVPlayer(mValvoroTVPlayer);

    // Skip buttons are updated and the logo and progress bar hidden only after start has been
    // called.
    hideSkipControls();
    hideValvoroWelcomeMessage();
  }

  private void restartPlayer() {
    // Uses the same position rule as the first start. While mRestoring is still true, the restart
    // passes false.
    restartPlayer(!mRestoring);
  }

  /**
   * Stops the old player and builds a new one. For live content it requests new stream info only
   * when a dialog retry has set isNeedToGetNewLiveStreamInfo; otherwise it starts again from the
   * existing resolver.
   */
  private void restartPlayer(boolean needUpdatePositionFromStart) {
    Loggi.d(TAG, "restartPlayer");
    if (mValvoroTVPlayer != null) {
      mValvoroTVPlayer.stop();
    }
    mValvoroTVPlayer = createPlayer();
    if (simpleExoPlayerView != null) {
      mValvoroTVPlayer.setDisplay(simpleExoPlayerView);
    }
    if (isLiveContent() && isNeedToGetNewLiveStreamInfo) {
      LiveStreamApiDataSource liveStreamApiDataSource = LiveStreamApiDataSourceMapper
          .map(mPlayerConfiguration);
      LiveStreamInfoProvider provider = new LiveStreamInfoProvider(
          RetrofitOkHttpClient
              .getClient(ValvoroSDK.getInstance(), mPlayerConfiguration.getConnectTimeout(),
                  mPlayerConfiguration.getReadTimeout()), liveStreamApiDataSource);
      // Cleared before the request, so later restarts reuse the resolver built from this answer.
      isNeedToGetNewLiveStreamInfo = false;
      provider.requestLiveStreamInfo(playlistListener);
    } else {
      startPlayer(needUpdatePositionFromStart);
    }
    setSkipListeners();
  }

  /**
   * Always stops the player, but finishes the activity only when close is set and the playback
   * stage matches.
   */
  private void releasePlayer(boolean close) {
    if (mValvoroTVPlayer != null) {
      mValvoroTVPlayer.stop();
    }
    // && binds tighter than ||, so the activity is finished when close is set and either nothing
    // has played yet (no pre-roll completed, main video not started) or the main video completed.
    // With the pre-roll done and the main video still playing, the activity stays open.
    if (close && (!mPreRollCompleted && !mMainVideoWasStarted || mMainVideoPlaybackCompleted)) {
      finishActivityIfExist();
    }
  }

  /**
   * VOD only, called after the post-roll. Moving past the last item finishes the activity.
   * Otherwise the pre-roll flag is reset so the next item plays its own pre-roll, and the next
   * item has not completed yet.
   */
  private void startNewVideoOrFinish() {
    // Cleared so restartPlayer passes true and the next item starts from its beginning.
    mRestoring = false;
    if (!isLiveContent()) {
      mPlayerConfiguration.incPlayListPosition();
      mPlayerConfiguration.setPlaybackPosition(PlaybackPosition.getEmptyPlaybackPosition());

      Loggi.d(TAG, "startNewVideoOrFinish ::playBackPosition="
          + mPlayerConfiguration.getPlaybackPosition()
          + " playListPosition="
          + mPlayerConfiguration.getPlayListPosition()
          + " restore=" + mRestoring);
      if (mPlayerConfiguration.getPlayListPosition() >= mPlayerConfiguration.getVodPlayList()
          .size()) {
        finishActivityIfExist();
      } else {
        mPreRollCompleted = false;
        mMainVideoPlaybackCompleted = false;
        restartPlayer();
        mValvoroTVPlayerListener.onPlaylistNext();
      }
    }
  }

  /**
   * Passed to every player start. It forwards playback and UI events to the listener and keeps the
   * flags that saved state and releasePlayer rely on.
   */
  CompletionCallbacks completionCallbacks = new CompletionCallbacks() {

    @Override
    public void onPauseRollStarted(String id) {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(true);
      tryToShowAdId(id);
    }

    @Override
    public void onPauseRollCompleted() {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(false);
    }

    @Override
    public void onPauseRollError() {
      mValvoroTVPlayerListener
          .onErrorValvoroTVPlayer("PauseRollError", VideoPlayer.ErrorCode.ADVERT, false);
    }

    @Override
    public void onPauseRollPaused() {
      mValvoroTVPlayerListener.onPausedAdvertValvoroTVPlayer();
    }

    @Override
    public void onPreRollStarted(String id) {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(true);
      tryToShowAdId(id);
    }

    @Override
    public void onMidRollStarted(String id) {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(true);
      tryToShowAdId(id);
    }

    @Override
    public void onPreRollPaused() {
      mValvoroTVPlayerListener.onPausedAdvertValvoroTVPlayer();
    }

    @Override
    public void onMidRollPaused() {
      mValvoroTVPlayerListener.onPausedAdvertValvoroTVPlayer();
    }

    @Override
    public void onPostRollPaused() {
      mValvoroTVPlayerListener.onPausedAdvertValvoroTVPlayer();
    }

    @Override
    public void onPreRollCompleted() {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(false);
      // From here on, starts pass null pre-roll URLs.
      mPreRollCompleted = true;
    }

    @Override
    public void onMidRollCompleted() {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(false);
    }

    @Override
    public void onPostRollCompleted() {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(false);
      // For live content startNewVideoOrFinish changes nothing; for VOD it moves to the next item
      // or finishes the activity.
      startNewVideoOrFinish();
    }

    @Override
    public void onPreRollError() {
      // A failed pre-roll counts as completed, so later restarts do not try it again.
      mPreRollCompleted = true;
      mValvoroTVPlayerListener
          .onErrorValvoroTVPlayer("PreRollError", VideoPlayer.ErrorCode.ADVERT, false);
    }

    @Override
    public void onStartMainVideo() {
      // Read by releasePlayer; it is not saved with the instance state.
      mMainVideoWasStarted = true;
    }

    @Override
    public void onMainVideoPlaybackCompleted() {
      mMainVideoPlaybackCompleted = true;
    }

    @Override
    public void onMainVideoPlaybackError() {
      // The error is reported to the listener as fatal before the retry decision below.
      mValvoroTVPlayerListener
          .onErrorValvoroTVPlayer("Main Video Playback ErrorType", VideoPlayer.ErrorCode.MAIN_VIDEO,
              true);

      // The resolver is created only by the live stream info listener, so for VOD content it is
      // null and errors step down the VOD sources (markSteamsAsNotWorked). For live
      // content, errors are retried until the resolver's URL queue is empty.
      boolean excessRetriesLiveStream =
          (liveStreamInfoResolver != null &&
              isLiveContent() && liveStreamInfoResolver.isUrlsQueueEmpty());
      // Trace: errors 1 to 5 raise retryCount to 5 and restart the same source. Error 6 resets the
      // count and marks the first source failed. Errors 12 and 18 mark the second source and then
      // give up through removePlayerAndShowError.
      if (!excessRetriesLiveStream) {
        if (retryCount >= ONE_TYPE_STREAM_MAX_ERRORS_COUNT) {
          retryCount = 0;
          markSteamsAsNotWorked();
        } else {
          retryCount++;
        }
        if (mValvoroTVPlayer != null) restartPlayer(); // null: the last source failed, error shown
      } else {
        // The main-content error is tracked only when the player is a ValvoroTVPlayer.
        if (mValvoroTVPlayer != null && mValvoroTVPlayer instanceof ValvoroTVPlayer) {
          ((ValvoroTVPlayer)mValvoroTVPlayer).trackMainContentError();
        }
        // Reached for live content once the resolver has no URLs left. The player is stopped and
        // dropped, and the retry dialog is shown.
        removePlayerAndShowError();
      }
    }

    @Override
    public void onPostRollStarted(String id) {
      mValvoroTVPlayerListener.onAdvertValvoroTVPlayer(true);
      tryToShowAdId(id);
    }

    @Override
    public void onClickThrough(String url) {
      openBrowser(url);
    }

    @Override
    public void showQualityControl(List<Quality> qualities) {
      showQualitySelectDialog(qualities);
    }

    @Override
    public void onMetadataUpdate(Metadata metadata, String interactionId) {
      mValvoroTVPlayerListener.onMetadataUpdate(metadata, interactionId);
      // When debug info is enabled, the interaction id is also shown in the debug text view.
      tryToShowTimeLineInfo(interactionId);
    }

    @Override
    public void onMute(boolean isMuted) {
      mValvoroTVPlayerListener.onMute(isMuted);
    }

    @Override
    public void onPlayClick() {
      mValvoroTVPlayerListener.onPlayClick();
    }

    @Override
    public void onPauseClick() {
      mValvoroTVPlayerListener.onPauseClick();
    }

    @Override
    public void onStopClick() {
      mValvoroTVPlayerListener.onStopClick();
    }

    @Override
    public void onNextClick() {
      mValvoroTVPlayerListener.onNextClick();
    }

    @Override
    public void onPreviousClick() {
      mValvoroTVPlayerListener.onPreviousClick();
    }

    @Override
    public void onSeek(int value) {
      mValvoroTVPlayerListener.onSeek(value);
    }

    @Override
    public void onQualityClick() {
      mValvoroTVPlayerListener.onQualityClick();
    }

    @Override
    public void onBlackoutStart(boolean show) {
      // Only when show is true does it hide the logo and progress bar and show the default
      // blackout text; otherwise the call does nothing.
      if (show) {
        hideWelcomeProgressBar();
        hideValvoroWelcomeMessage();
        showDefaultBlackoutMessage();
      }
    }

    @Override
    public void onBlackoutFinish(boolean show) {
      if (show) {
        hideDefaultBlackoutMessage();
      }
    }
  };

  private void openBrowser(String url) {
    Loggi.d(TAG, "Open browser with url = " + url);
    // Carriage returns, newlines and tabs are stripped from the URL and the ends trimmed before
    // parsing, since the ad URL may carry them.
    url = url.replaceAll("[\\r\\n\\t]", "").trim();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    // Starts the intent only when some activity can handle it, because startActivity throws when
    // none can. Otherwise the click does nothing.
    if (getActivity() != null &&
      intent.resolveActivity(getActivity().getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  /**
   * The listener is told about the fatal error even when the fragment is not added; the dialog is
   * shown only when it is. Retry leads to onPositive and exit to onNegative.
   */
  public void showLiveStreamInfoErrorDialog() {
    mValvoroTVPlayerListener.onErrorValvoroTVPlayer("Live Stream Info ErrorType",
        VideoPlayer.ErrorCode.LIVE_STREAM, true);
    if (isAdded()) {
      SimpleDialogFragment dialogFragment = new SimpleDialogFragment.Builder()
          .title(getResources().getString(R.string.video_live_stream_error_title))
          .content(getResources().getString(R.string.video_live_stream_error_text))
          .negativeText(getResources().getString(R.string.video_exit_button))
          .positiveText(getResources().getString(R.string.video_retry_button))
          .canceledOnTouchOutside(false)
          .build();

      dialogFragment
          .setTargetFragment(ValvoroTVPlayerFragment.this, LIVE_STREAM_INFO_ERROR_REQUEST_CODE);
      showDialogSafely(dialogFragment, TAG_MESSAGE_DIALOG);
    }
  }

  private void showNetworkErrorDialog() {
    // Returns before notifying the listener when there is no activity. The proxy dialogs below
    // follow the same pattern.
    if (getActivity() == null) return;

    mValvoroTVPlayerListener
        .onErrorValvoroTVPlayer("Network ErrorType", VideoPlayer.ErrorCode.NETWORK, true);
    if (isAdded()) {
      SimpleDialogFragment dialogFragment = new SimpleDialogFragment.Builder()
          .title(getResources().getString(R.string.video_network_error_title))
          .content(getResources().getString(R.string.video_network_error_text))
          .negativeText(getResources().getString(R.string.video_exit_button))
          .positiveText(getResources().getString(R.string.video_retry_button))
          .canceledOnTouchOutside(false)
          .build();

      dialogFragment
          .setTargetFragment(ValvoroTVPlayerFragment.this, LIVE_STREAM_INFO_ERROR_REQUEST_CODE);
      showDialogSafely(dialogFragment, TAG_MESSAGE_DIALOG);
    }
  }

  private void showProxyTypeBlockDialog() {
    if (getActivity() == null) return;

    mValvoroTVPlayerListener
        .onErrorValvoroTVPlayer("Proxy type BLOCK", VideoPlayer.ErrorCode.NETWORK, true);
    if (isAdded()) {
      SimpleDialogFragment dialogFragment = new SimpleDialogFragment.Builder()
          .title(getResources().getString(R.string.proxy_type_dialog_title))
          .content(getResources().getString(R.string.proxy_type_block_message))
          .negativeText(getResources().getString(R.string.video_exit_button))
          .positiveText(getResources().getString(R.string.video_retry_button))
          .canceledOnTouchOutside(false)
          .build();

      dialogFragment
          .setTargetFragment(ValvoroTVPlayerFragment.this, LIVE_STREAM_INFO_ERROR_REQUEST_CODE);
      showDialogSafely(dialogFragment, TAG_MESSAGE_DIALOG);
    }
  }

  private void showProxyTypeErrorDialog() {
    if (getActivity() == null) return;

    mValvoroTVPlayerListener
        .onErrorValvoroTVPlayer("Proxy type ERROR", VideoPlayer.ErrorCode.NETWORK, true);
    if (isAdded()) {
      SimpleDialogFragment dialogFragment = new SimpleDialogFragment.Builder()
          .title(getResources().getString(R.string.proxy_type_dialog_title))
          .content(getResources().getString(R.string.proxy_type_error_message))
          .negativeText(getResources().getString(R.string.video_exit_button))
          .positiveText(getResources().getString(R.string.video_retry_button))
          .canceledOnTouchOutside(false)
          .build();

      dialogFragment
          .setTargetFragment(ValvoroTVPlayerFragment.this, LIVE_STREAM_INFO_ERROR_REQUEST_CODE);
      showDialogSafely(dialogFragment, TAG_MESSAGE_DIALOG);
    }
  }

  /**
   * Unlike the other error dialogs, this one checks only for an activity and not isAdded before
   * building. Its retry runs while the state is IN_PROGRESS, so onPositive fetches the config
   * again.
   */
  private void showRemoteConfigErrorDialog() {
    if (getActivity() == null) return;

    mValvoroTVPlayerListener
        .onErrorValvoroTVPlayer("Remote config error", VideoPlayer.ErrorCode.REMOTE_CONFIG, true);
    SimpleDialogFragment dialogFragment = new SimpleDialogFragment.Builder()
        .title(getResources().getString(R.string.remote_config_error_title))
        .content(getResources().getString(R.string.remote_config_error_text))
        .negativeText(getResources().getString(R.string.video_exit_button))
        .positiveText(getResources().getString(R.string.video_retry_button))
        .canceledOnTouchOutside(false)
        .build();

    dialogFragment
        .setTargetFragment(ValvoroTVPlayerFragment.this, REMOTE_CONFIG_ERROR_REQUEST_CODE);
    showDialogSafely(dialogFragment, TAG_MESSAGE_DIALOG);
  }

  @Override
  public void onPositive(SimpleDialogFragment dialog) {
    // One retry handler serves every error dialog. It tells them apart only by configuration
    // state, not by request code.
    switch (mPlayerConfiguration.getConfigurationState()) {
      case COMPLETE:
        // Clearing both flags makes a VOD restart try the DRM MPEG-DASH source again. Live content
        // is made to fetch fresh stream info.
        widevineError = false;
        mpegDashError = false;
        isNeedToGetNewLiveStreamInfo = true;
        restartPlayer();
        break;
      case IN_PROGRESS:
        initializePlayerFromRemoteConfig();
        break;
    }
  }

  @Override
  public void onNeutral(SimpleDialogFragment dialog) {

  }

  /**
   * Exit either closes the activity or, when the arguments turned that off, hides only the
   * progress bar and leaves the logo on screen.
   */
  @Override
  public void onNegative(SimpleDialogFragment dialog) {
    if (mPlayerConfiguration.isCloseActivityWhenNegative()) {
      finishActivityIfExist();
    } else {
      hideWelcomeProgressBar();
    }
  }

  @Override
  public void onCancel(SimpleDialogFragment dialog) {
    // Dismissing the dialog is handled like pressing exit.
    if (mPlayerConfiguration.isCloseActivityWhenNegative()) {
      finishActivityIfExist();
    } else {
      hideWelcomeProgressBar();
    }
  }

  /**
   * The saved quality is preselected. The list must be an ArrayList because of the cast passed to
   * content.
   */
  private void showQualitySelectDialog(List<Quality> qualities) {
    if (getActivity() == null) return;

    SelectDialogFragment dialogFragment = new SelectDialogFragment.Builder()
        .title(getResources().getString(R.string.quality_title))
        .content((ArrayList<Quality>) qualities)
        .defaultValue(QualitySettingHelper.getSavedQuality())
        .negativeText(getResources().getString(R.string.quality_cancel))
        .positiveText(getResources().getString(R.string.quality_ok))
        .canceledOnTouchOutside(true)
        .build();

    dialogFragment
        .setTargetFragment(ValvoroTVPlayerFragment.this, QUALITY_REQUEST_CODE);
    showDialogSafely(dialogFragment, TAG_MESSAGE_DIALOG);
  }

  @Override
  public void onPositive(Quality item, SelectDialogFragment selectDialogFragment) {
    // The choice is saved as the default for later dialogs, then applied to the current player.
    QualitySettingHelper.saveDefaultQualityPreset(item);
    mValvoroTVPlayer.setQuality(item);
  }

  @Override
  public void onCancel(SelectDialogFragment selectDialogFragment) {

  }

  @Override
  public void onNegative(SelectDialogFragment selectDialogFragment) {

  }

  /**
   * Replaces the VOD playlist and restarts at the current playlist position. Any exception from
   * the restart is logged instead of thrown to the caller.
   */
  public void updatePlaylist(List<PlayListItem> pls) {
    mPlayerConfiguration.setVodPlayList(pls);
    hideSkipControls();
    try {
      restartPlayer();
    } catch (Exception e) {
      Loggi.e(TAG, e.getMessage());
    }
  }

  /**
   * With zero or one item both buttons are hidden. Otherwise only the next button is shown; the
   * previous button is left as it was.
   */
  public void hideSkipControls() {
    if (mVodVideoPanel != null) {
      if (mPlayerConfiguration.getVodPlayList().size() <= 1) {
        mVodVideoPanel.hideNextButton();
        mVodVideoPanel.hidePreviousButton();
      } else {
        mVodVideoPanel.showNextButton();
      }
    }
  }

  public PlayListItem getPlayedVideo() {
    return mPlayerConfiguration.getCurrentItem();
  }

  /**
   * VOD only, and only when a later item exists. For example, with 3 items at position 1 it moves
   * to 2, and since 2 equals size - 1 the next button is hidden.
   */
  public void skipNext() {
    if (mPlayerConfiguration.getVodPlayList().size()
        > mPlayerConfiguration.getPlayListPosition() + 1
        && !isLiveContent()) {
      mPlayerConfiguration.incPlayListPosition();
      mPlayerConfiguration.setPlaybackPosition(PlaybackPosition.getEmptyPlaybackPosition());
      restartPlayer();
      mValvoroTVPlayerListener.onPlaylistNext();
      mVodVideoPanel.showPreviousButton();
      if (mPlayerConfiguration.getPlayListPosition() == (mPlayerConfiguration.getVodPlayList()
          .size()
          - 1)) {
        mVodVideoPanel.hideNextButton();
      } else {
        mVodVideoPanel.showNextButton();
      }
    }
  }

  /**
   * VOD only, and only when position is at least 1. The item starts from its beginning, and
   * reaching position 0 hides the previous button.
   */
  public void skipPrevious() {
    if (mPlayerConfiguration.getPlayListPosition() - 1 >= 0
        && !isLiveContent()) {
      mPlayerConfiguration.decPlayListPosition();
      mPlayerConfiguration.setPlaybackPosition(PlaybackPosition.getEmptyPlaybackPosition());
      restartPlayer();
      mValvoroTVPlayerListener.onPlaylistNext();
      mVodVideoPanel.showNextButton();

      if (mPlayerConfiguration.getPlayListPosition() == 0) {
        mVodVideoPanel.hidePreviousButton();
      } else {
        mVodVideoPanel.showPreviousButton();
      }
    }
  }

  /**
   * Steps the VOD source down from DRM MPEG-DASH to plain MPEG-DASH to HLS. The third call gives
   * up and shows the error.
   */
  private void markSteamsAsNotWorked() {
    if (!widevineError) {
      widevineError = true;
    } else if (!mpegDashError) {
      mpegDashError = true;
    } else {
      removePlayerAndShowError();
    }
  }

  /**
   * Afterwards mValvoroTVPlayer is null until restartPlayer builds a new one; the lifecycle
   * methods and the retry path check for that.
   */
  private void removePlayerAndShowError() {
    mValvoroTVPlayer.stop();
    mValvoroTVPlayer = null;
    showLiveStreamInfoErrorDialog();
  }

  public void configureSkipControls() {
    if (mVodVideoPanel != null) {
      // Previous is shown past the first item. Next is hidden on the last item: with one item at
      // position 0, both are hidden.
      if (mPlayerConfiguration.getPlayListPosition() > 0) {
        mVodVideoPanel.showPreviousButton();
      } else {
        mVodVideoPanel.hidePreviousButton();
      }

      if (mPlayerConfiguration.getPlayListPosition() >= mPlayerConfiguration.getVodPlayList()
          .size() - 1) {
        mVodVideoPanel.hideNextButton();
      } else {
        mVodVideoPanel.showNextButton();
      }
    }
  }

  /**
   * DRM info is built only for live content whose resolver asks for it. VOD content and live
   * content without DRM start with null.
   */
  private void initDrmInfo() {
    boolean needToGenerateDrmInfo = isLiveContent()
        && liveStreamInfoResolver != null
        && liveStreamInfoResolver.isNeedDrmInfo();
    if (needToGenerateDrmInfo) {
      generateDrmInfo();
    } else {
      drmInfo = null;
    }
  }

  private void initAdContainer(View view) {
    playerContainer = view.findViewById(R.id.vastContainer);
  }

  /**
   * Uses the Widevine scheme with the secure API URL as its second argument. If the device does
   * not support the scheme, the exception is only printed and drmInfo is not assigned here.
   */
  private void generateDrmInfo() {
    try {
      drmInfo = new DrmInfo(
          DrmUtils.getDrmUuid("widevine"),
          mPlayerConfiguration.getApiSecureUrl(),
          null,
          false);
    } catch (UnsupportedDrmException e) {
      e.printStackTrace();
    }
  }

  /**
   * The source follows the fallback flags: the DRM MPEG-DASH URL, then the plain MPEG-DASH URL,
   * then the HLS URL of the current playlist item.
   */
  private SourceInfo getVodVideoSource() {
    if (!widevineError) {
      return SourceInfo.createDifferentVideoSourceData(
          parseMpegDashVideoUrl(mPlayerConfiguration.getCurrentItem().getmVideoMpegDashDrmUrl()));
    } else if (!mpegDashError) {
      return SourceInfo.createDifferentVideoSourceData(
          parseMpegDashVideoUrl(mPlayerConfiguration.getCurrentItem().getmVideoMpegDashUrl()));
    } else {
      return SourceInfo.createDifferentVideoSourceData(
          parseHlsVideoUrl(mPlayerConfiguration.getCurrentItem().getmVideoUrl()));
    }
  }

  /**
   * The URL may hold several links joined by '#'. The first piece containing ".m3u8" is returned:
   * "a.mpd#b.m3u8" gives "b.m3u8". With no match the whole string comes back.
   */
  private String parseHlsVideoUrl(String url) {
    String[] urlWithLinks = url.split("#");
    for (String item : urlWithLinks) {
      if (item.contains(".m3u8")) {
        url = item;
        break;
      }
    }
    return url;
  }

  /**
   * Same split as parseHlsVideoUrl, looking for ".mpd". A null URL yields an empty string rather
   * than null.
   */
  private String parseMpegDashVideoUrl(String url) {
    if (url != null) {
      String[] urlWithLinks = url.split("#");
      for (String item : urlWithLinks) {
        if (item.contains(".mpd")) {
          url = item;
          break;
        }
      }
    }
    return url == null ? "" : url;
  }

  private void finishActivityIfExist() {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  /**
   * Cancels the pending live stream info request, if any, so its listener does not fire after the
   * view is destroyed.
   */
  private void cancelActiveLiveStreamInfoProviderCall() {
    if (currentProvider != null) {
      currentProvider.cancelActiveCall();
      currentProvider = null;
    } else {
      Loggi.d("Current live stream info provider is null. Do nothing.");
    }
  }

  private void setDebugVisibleIfNeed() {
    if (debugInfo.getVisibility() != View.VISIBLE) {
      debugInfo.setVisibility(View.VISIBLE);
    }
  }

  private void tryToShowTimeLineInfo(String interactionId) {
    // Debug text appears only when the configuration enables it. The view is made visible on first
    // use.
    if (mPlayerConfiguration.isShowDebugInfo()) {
      setDebugVisibleIfNeed();
      debugInfo.setText(getString(R.string.video_debug_timeline_message, interactionId));
    }
  }

  private void tryToShowAdId(String adId) {
    if (mPlayerConfiguration.isShowDebugInfo()) {
      setDebugVisibleIfNeed();
      debugInfo.setText(getString(R.string.video_debug_ad_id_message, adId));
    }
  }

  /**
   * The tracker exists only after configuration completes, so the null check covers a call made
   * before that.
   */
  private void trackAdConfigFetchError() {
    if (mValvoroTrackerCallbacks != null) {
      mValvoroTrackerCallbacks.mainContentError(new AdConfigFetchException("Ad config fetch error"));
    }
  }

  private ContentType getContentType() {
    return mPlayerConfiguration.getContentType();
  }

  private void showValvoroLogo() {
    if (valvoroLogo != null) valvoroLogo.setVisibility(View.VISIBLE);
    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
  }

  private void hideValvoroWelcomeMessage() {
    if (valvoroLogo != null) valvoroLogo.setVisibility(View.GONE);
    if (progressBar != null) progressBar.setVisibility(View.GONE);
  }

  private void hideWelcomeProgressBar() {
    if (progressBar != null) progressBar.setVisibility(View.GONE);
  }

  private void showDefaultBlackoutMessage() {
    if (defaultBlackoutMessage != null) defaultBlackoutMessage.setVisibility(View.VISIBLE);
  }

  private void hideDefaultBlackoutMessage() {
    if (defaultBlackoutMessage != null) defaultBlackoutMessage.setVisibility(View.GONE);
  }

  /**
   * The arguments bundle set here is what onCreate reads through setupConfiguration, so every
   * setting must be in it before the fragment is added.
   */
  static ValvoroTVPlayerFragment createNewInstance(Bundle argumentsBundle) {
    ValvoroTVPlayerFragment mValvoroTVPlayerFragment = new ValvoroTVPlayerFragment();
    mValvoroTVPlayerFragment.setArguments(argumentsBundle);
    return mValvoroTVPlayerFragment;
  }
}
