/*
 * Drives a ping test screen. It shows details of the current connection (SSID, BSSID, channel and
 * band for Wi-Fi, or the SIM operator name for cellular), validates the IP address, test count and
 * interval fields, and then starts a PingTask. The task reports back through
 * PingCompletionCallback, which clears isPinging and re-enables the fields. A NetworkCallback
 * registered in onCreate redraws the connection details when a network comes or goes, and shows a
 * snackbar for Wi-Fi or cellular changes. The fields networkType, wifiInfo and simInfo are written
 * by updateNetworkType and read by updateWifiInfoViews, so every refresh calls them in that order.
 * loadSavedSettings must run before showIdleState, because it binds the input fields and sets
 * savedIpAddress.
 */
package com.fendelin.autoid.pingtool.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.fendelin.autoid.pingtool.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import analytics.AnalyticsTracker;
import logging.AppLogger;
import model.PingParams;
import model.PingResult;
import model.PingSettings;
import model.SettingsStore;

public class PingTestMainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * Replaced on each start in togglePing and null until the first start, which is why
     * onBackPressed checks it for null.
     */
    private PingTask pingTask;
    /**
     * True from a start in togglePing until PingCompletionCallback.onResult sets it false.
     * togglePing uses it to choose between starting and cancelling, and onDestroy and
     * onBackPressed use it to cancel a running task.
     */
    boolean isPinging = false;
    FloatingActionButton startButton;
    /**
     * Index 0 is the play icon shown while idle and index 1 is the pause icon shown during a run.
     * Both are filled in setupStartButton.
     */
    Drawable[] playPauseIcons;
    private EditText ipAddressInput;
    private EditText testTimesInput;
    private EditText retryIntervalInput;

    /**
     * Read from PingSettings in loadSavedSettings. showIdleState writes it back into the IP field,
     * discarding any unsaved edit.
     */
    private String savedIpAddress;
    /**
     * Set only when updateNetworkType resolves a cellular network and READ_PHONE_STATE is granted.
     * While it is null, the operator field shows the "none" text.
     */
    private SimOperatorInfo simInfo;
    /**
     * Null until updateNetworkType first runs. isCellular, isEthernet and updateWifiInfoViews call
     * equals on it, so onCreate resolves it before drawing any connection details.
     */
    private NetworkType networkType;
    /**
     * Refreshed only when updateNetworkType resolves to WiFi and a WifiManager is available.
     * Otherwise it keeps its earlier value.
     */
    private WifiInfo wifiInfo;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Cleared at each start in togglePing, so getStatistics only ever holds data from the current
     * run.
     */
    private PingHistory statistics = new PingHistory();
    /**
     * Maps network.hashCode() to the transport seen in onAvailable. This lets onLost pick the
     * right disconnect message without querying a network that is already gone.
     */
    private Map<Integer, Integer> networkTransports = new HashMap<>();

    private enum NetworkType
    {
        Cellular,
        WiFi,
        Ethernet
    }

    /**
     * Pairs of channel number and centre frequency in MHz for the 2.4 GHz band. Channel 14 sits at
     * 2484 and does not follow the 5 MHz step of the others.
     */
    private static final List<Pair<Integer, Integer>> channelsBand24GHz =
            Collections.unmodifiableList(new ArrayList<Pair<Integer, Integer>>() {{
                add(new Pair<>(1, 2412));
                add(new Pair<>(2, 2417));
                add(new Pair<>(3, 2422));
                add(new Pair<>(4, 2427));
                add(new Pair<>(5, 2432));
                add(new Pair<>(6, 2437));
                add(new Pair<>(7, 2442));
                add(new Pair<>(8, 2447));
                add(new Pair<>(9, 2452));
                add(new Pair<>(10, 2457));
                add(new Pair<>(11, 2462));
                add(new Pair<>(12, 2467));
                add(new Pair<>(13, 2472));
                add(new Pair<>(14, 2484));
            }});

    /**
     * Channel number to centre frequency in MHz for the 5 GHz band. findNearestChannel matches a
     * reported frequency to the closest entry here.
     */
    private static final List<Pair<Integer, Integer>> channelsBand5GHz =
            Collections.unmodifiableList(new ArrayList<Pair<Integer, Integer>>() {{
                add(new Pair<>(36, 5180));
                add(new Pair<>(40, 5200));
                add(new Pair<>(44, 5220));
                add(new Pair<>(48, 5240));
                add(new Pair<>(52, 5260));
                add(new Pair<>(56, 5280));
                add(new Pair<>(60, 5300));
                add(new Pair<>(64, 5320));
                add(new Pair<>(100, 5500));
                add(new Pair<>(104, 5520));
                add(new Pair<>(108, 5540));
                add(new Pair<>(112, 5560));
                add(new Pair<>(116, 5580));
                add(new Pair<>(120, 5600));
                add(new Pair<>(124, 5620));
                add(new Pair<>(128, 5640));
                add(new Pair<>(132, 5660));
                add(new Pair<>(136, 5680));
                add(new Pair<>(140, 5700));
                add(new Pair<>(149, 5745));
                add(new Pair<>(153, 5765));
                add(new Pair<>(157, 5785));
                add(new Pair<>(161, 5805));
                add(new Pair<>(165, 5825));
            }});

    /**
     * Holds only the SIM operator name read from TelephonyManager, for display in the SSID row on
     * cellular.
     */
    private class SimOperatorInfo
    {
        private String operatorName;

        private SimOperatorInfo(String name)
        {
            operatorName = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_tool_main);

        // ネットワーク接続状態を監視
        registerNetworkCallback();

        // Must come before updateWifiInfoViews, which reads networkType and wifiInfo.
        updateNetworkType();

        // Binds the three input fields and sets savedIpAddress. showIdleState and setInputsEnabled
        // both rely on those fields being set.
        loadSavedSettings();

        setupSpinnerAdapter();

        showIdleState();

        updateWifiInfoViews();
        setupEditorActions();
        setupStartButton();

        // 位置情報と電話状態の権限が未許可であれば要求する
        List<String> permissions = new ArrayList<>();
        // Missing permissions are gathered into one request with request code 1. While location is
        // denied, updateWifiInfoViews may show the no-permission text. While phone state is
        // denied, updateNetworkType skips the operator name.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        // The permission dialog is requested only when at least one permission is still missing.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissions.toArray(new String[permissions.size()]),
                    1);
        }
    }

    /**
     * 結果を出力します
     * @param result Ping結果
     */
    public void showResult(PingResult result) {
        TextView rssi = findViewById(R.id.ping_rssi_value);
        // On Ethernet, getRssi returns the "none" text instead of a number. The two counts are
        // shown as plain decimal strings.
        rssi.setText(getRssi(result));
        TextView successTimes = findViewById(R.id.ping_success_times_value);
        successTimes.setText(String.valueOf(result.getSuccessCount()));
        TextView trialTimes = findViewById(R.id.ping_trial_times_value);
        trialTimes.setText(String.valueOf(result.getTrialCount()));
    }

    /**
     * Toolbarメニュー表示
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ping_tool, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Toolbarメニュー選択
     * @param item {@link MenuItem}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every toolbar item selection is reported with this same event code before the default
        // handling runs.
        AnalyticsTracker.track(this, "2.3.6.2");
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection may have changed while the screen was paused, so the type is resolved
        // again and the details are redrawn. checkNetworkConnection only warns; it does not block
        // anything.
        updateNetworkType();
        checkNetworkConnection();

        updateWifiInfoViews();

        // フォーカスを移動する
        TextView inputLabel = findViewById(R.id.ping_ssid_title);
        inputLabel.setFocusable(true);
        inputLabel.setFocusableInTouchMode(true);
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled only while a run is in progress. pingTask is always set whenever
        // isPinging is true.
        if (isPinging)
        {
            // 開始中は停止する
            pingTask.cancel(true);
        }
        // ネットワーク接続監視の登録を解除する
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // networkCallback was assigned in registerNetworkCallback during onCreate, even if
            // registration itself was skipped.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only on API 31 (S) and later does back cancel a running task and blank the three result
        // fields before the default handling. Older versions go straight to super.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //キャンセル
            if(isPinging) {
                if(pingTask != null) pingTask.cancel(true);
            }
            TextView rssi = findViewById(R.id.ping_rssi_value);
            TextView successTimes = findViewById(R.id.ping_success_times_value);
            TextView trialTimes = findViewById(R.id.ping_trial_times_value);
            rssi.setText(getString(R.string.ping_access_point_none));
            successTimes.setText(getString(R.string.ping_access_point_none));
            trialTimes.setText(getString(R.string.ping_access_point_none));
        }
        super.onBackPressed();
    }

    /**
     * 入力データの検証.
     * 1か所でも入力が不正な場合はエラーキーを返す
     *
     * @return エラーキー 不正がない場合は空文字
     */
    private String validateInputs() {
        // Checks the fields in a fixed order (IP, test count, interval) and returns the key of the
        // first that fails. For example, a valid IP with test count "0" gives "test_times",
        // because 0 is below the minimum of 1.
        String key = "";

        // IPアドレスのチェック.
        if (isNotMatching(ipAddressInput.getText().toString(),
                "^(([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
            key = "ip_address";
            return key;
        }

        // テスト回数のチェック.
        String checkStr = testTimesInput.getText().toString();
        // The range is inclusive, so 1 and 99999 are accepted and 0 is rejected. A number too
        // long for an int is out of range too.
        try {
            if (checkStr.isEmpty() || isOutOfRange(Integer.parseInt(checkStr), 1, 99999)) {
                key = "test_times";
                return key;
            }
        } catch (NumberFormatException e) {
            key = "test_times";
            return key;
        }

        // 送信間隔のチェック.
        checkStr = retryIntervalInput.getText().toString();
        // The interval must lie between 10 and 30000 inclusive. This check does not return early
        // because it is the last one; for "5" the key "retry_interval" falls through to the
        // return.
        try {
            if (checkStr.isEmpty() || isOutOfRange(Integer.parseInt(checkStr), 10, 30000)) {
                key = "retry_interval";
            }
        } catch (NumberFormatException e) {
            key = "retry_interval";
        }
        return key;
    }

    private void checkNetworkConnection() {
        // Shows a short snackbar only and changes no state; togglePing repeats the check before
        // starting.
        if (!isNetworkAvailable()) {
            // ネットワーク未接続時に画面を遷移した場合はメッセージを表示
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.ping_snackbar_message_network_no_connect), Snackbar.LENGTH_SHORT).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // If the ConnectivityManager cannot be obtained, the device is treated as connected.
        // Otherwise the default network needs Wi-Fi, cellular or Ethernet transport, and missing
        // capabilities count as not connected.
        if (connectivityManager == null) {
            // ネットワークの状態を取得できない場合は接続している扱いにする
            return true;
        }

        // アクティブなデフォルトネットワークを取得
        Network network = connectivityManager.getActiveNetwork();
        // ネットワークのケイパビリティを取得
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Spinnerを作成.
     * Androidが提供する標準アダプターを使う
     */
    private void setupSpinnerAdapter() {
        new ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item)
                .setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // 画面初期化
        showIdleState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * 開始ボタンのクリックイベント.
     *
     */
    private void togglePing(View view) {
        // 開始前はネットワークの接続を確認する
        if (!isPinging) {
            // The connection is checked only when starting, so a running task can still be stopped
            // while offline.
            if (!isNetworkAvailable()) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.ping_snackbar_message_network_no_connect), Snackbar.LENGTH_SHORT).show();
                return;
            }
        }

        // Validation runs before the start/stop branch. The fields are disabled during a run, so
        // when stopping they still hold the values that passed at start.
        String inputErrorKey=validateInputs();
        if (!TextUtils.isEmpty(inputErrorKey)) {
            // 入力エラーがあればエラーダイアログ表示
            switch (inputErrorKey) {
                case "ip_address":
                    showErrorDialog(getString(R.string.ping_error_dialog_message_ip_address));
                    return;
                case "test_times":
                    showErrorDialog(getString(R.string.ping_error_dialog_message_test_times));
                    return;
                case "retry_interval":
                    showErrorDialog(getString(R.string.ping_error_dialog_message_retry_interval));
                    return;
            }
        }

        // isPinging stays true here; only PingCompletionCallback.onResult sets it back to false.
        if (isPinging) {
            // 開始中に停止ボタンが押された場合は処理をキャンセルする
            pingTask.cancel(true);
        } else {
            // Settings are saved only after validation has passed, so the stored values are always
            // valid ones.
            saveSettings();

            //ping送信
            pingTask = new PingTask(this);
            isPinging = true;
            // 開始中のアイコンに変更する
            startButton.setImageDrawable(playPauseIcons[1]);
            // The parseInt calls in buildPingParams cannot fail here, because validateInputs has
            // already accepted both numbers.
            PingParams params = buildPingParams();
            setInputsEnabled(false);
            // 計測回数、統計のクリア
            statistics.clear();
            // The callback is attached before execute so the completion of this run is delivered
            // to it.
            pingTask.setCallback(new PingCompletionCallback(this));
            pingTask.execute(params);
        }
    }

    /**
     * Package-private so that PingCompletionCallback can re-enable the fields when a run ends.
     */
    final void setInputsEnabled(boolean enabled) {
        ipAddressInput.setEnabled(enabled);
        testTimesInput.setEnabled(enabled);
        retryIntervalInput.setEnabled(enabled);
    }

    private void updateNetworkType() {
        Network network = findPreferredNetwork();
        // ネットワーク接続状況毎に表示項目を変更する
        NetworkCapabilities capability = ((ConnectivityManager)getSystemService(
                CONNECTIVITY_SERVICE)).getNetworkCapabilities(network);
        // Cellular is tested first, then Ethernet. Any other transport, or no capabilities at all,
        // is treated as Wi-Fi, and wifiInfo is refreshed in that case.
        if (capability != null) {
            if (capability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkType = NetworkType.Cellular;
                // Cellularの場合は許可されていれば契約キャリア情報を取得する
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    final TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        simInfo = new SimOperatorInfo(telephonyManager.getSimOperatorName());
                    }
                }

            } else if (capability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                networkType = NetworkType.Ethernet;
            } else {
                // Wi-Fiの接続情報を取得する
                networkType = NetworkType.WiFi;
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // Without a WifiManager, the method returns with networkType already set to WiFi
                // and wifiInfo left unchanged.
                if (wifiManager == null) return;
                wifiInfo = wifiManager.getConnectionInfo();
            }
        } else {
            // Wi-Fiの接続情報を取得する
            networkType = NetworkType.WiFi;
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return;
            wifiInfo = wifiManager.getConnectionInfo();
        }
    }

    /**
     * 使用するネットワークを取得します。
     * セルラーのネットワークがあればそれを優先し、
     * なければアクティブなデフォルトネットワークを返します。
     *
     * @return {@link Network}
     */
    private Network findPreferredNetwork() {
        Network preferNetwork = null;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first cellular network in the list wins even when Wi-Fi is the default, so on a
        // device with both connected the screen shows cellular details.
        Network[] networks = connectivityManager.getAllNetworks();
        for(Network network : networks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if(capabilities != null){
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    preferNetwork = network;
                    break;
                }
            }
        }

        // アクティブなデフォルトネットワークを取得
        preferNetwork = preferNetwork == null ? connectivityManager.getActiveNetwork() : preferNetwork;

        return preferNetwork;
    }

    private void updateWifiInfoViews() {
        TextView ssidTitle = findViewById(R.id.ping_ssid_title);
        TextView ssid = findViewById(R.id.ping_ssid_value);
        TextView mac = findViewById(R.id.ping_mac_value);
        TextView channel = findViewById(R.id.ping_channel_value);
        TextView bandwidth = findViewById(R.id.ping_frequency_band_value);
        TextView rssiTitle = findViewById(R.id.ping_rssi_title);
        TextView rssiUnit = findViewById(R.id.ping_rssi_unit);
        TextView rssi = findViewById(R.id.ping_rssi_value);
        TextView successTimes = findViewById(R.id.ping_success_times_value);
        TextView trialTimes = findViewById(R.id.ping_trial_times_value);
        // The cellular branch hides the RSSI value with INVISIBLE, which keeps its space, and
        // leaves the RSSI title and unit as they were.
        if (this.isCellular()) {
            // CellularのときはSIMの情報＋使用できない項目を表示する
            ssidTitle.setText(getString(R.string.ping_sim_operator_title));
            ssid.setText(this.simInfo != null ? this.simInfo.operatorName : getString(R.string.ping_access_point_none));
            mac.setText(getString(R.string.ping_access_point_none));
            channel.setText(getString(R.string.ping_access_point_none));
            bandwidth.setText(getString(R.string.ping_access_point_none));
            rssi.setVisibility(View.INVISIBLE);
        } else {
            // RSSI関連の表示はWifi/Ethernet共に使用する
            ssidTitle.setText(getString(R.string.ping_ssid_title));
            rssiTitle.setText(getString(R.string.ping_rssi_title));
            rssiUnit.setText(getString(R.string.ping_rssi_unit));
            rssi.setVisibility(View.VISIBLE);

            // Wifi接続していない場合はすべての項目にない旨の表示をする
            if (networkType.equals(NetworkType.Ethernet) || wifiInfo.getNetworkId() == -1) {
                ssid.setText(getString(R.string.ping_access_point_none));
                mac.setText(getString(R.string.ping_access_point_none));
                channel.setText(getString(R.string.ping_access_point_none));
                bandwidth.setText(getString(R.string.ping_access_point_none));
                rssi.setText(getString(R.string.ping_access_point_none));
                successTimes.setText(getString(R.string.ping_access_point_none));
                trialTimes.setText(getString(R.string.ping_access_point_none));
                return;
            }

            // An SSID equal to the unknown placeholder shows as "none"; otherwise the surrounding
            // quotes are stripped, so "\"Lab\"" displays as Lab.
            ssid.setText(wifiInfo.getSSID().equals(getString(R.string.ping_ssid_unknown)) ?
                    getString(R.string.ping_access_point_none) :
                    wifiInfo.getSSID().replace("\"", ""));
            mac.setText(wifiInfo.getBSSID() == null ?
                    getString(R.string.ping_access_point_none) : wifiInfo.getBSSID());
            // 位置情報の権限がなくSSIDが取得できない場合は権限なしの旨を表示する
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (wifiInfo.getSSID().equals(getString(R.string.ping_ssid_unknown)) && (wifiInfo.getBSSID() != null)) {
                    ssid.setText(getString(R.string.ping_no_permission_message));
                    mac.setText(getString(R.string.ping_no_permission_message));
                }
            }
            // Channel and band are both derived from the same frequency, so they always fall in
            // the same band.
            channel.setText(getChannelNumber(wifiInfo.getFrequency()));
            bandwidth.setText(getBandwidthName(wifiInfo.getFrequency()));
        }
    }

    /**
     * 周波数からチャンネル番号を返します。
     * @param frequency 周波数[MHz]
     * @return チャンネル番号 存在しない場合はAccessPointNone
     */
    private String getChannelNumber(int frequency) {
        // The band bounds are inclusive MHz values. For example, 2437 uses the 2.4 GHz list and
        // gives channel 6, while 3000 gives the "none" text.
        if (2400 <= frequency && frequency <= 2500) {
            return findNearestChannel(frequency, channelsBand24GHz);
        } else if (4900 <= frequency && frequency <= 5900) {
            return findNearestChannel(frequency, channelsBand5GHz);
        } else {
            return getString(R.string.ping_access_point_none);
        }
    }

    private String findNearestChannel(int frequency, List<Pair<Integer, Integer>> targetList) {
        // AtomicInteger is used only as a mutable holder, because the lambda can capture only
        // effectively final locals. diff starts at Integer.MAX_VALUE, so the first entry always
        // wins at first.
        AtomicInteger diff = new AtomicInteger(Integer.MAX_VALUE);
        AtomicInteger result = new AtomicInteger(0);
        targetList.forEach(it -> updateClosestChannel(frequency, diff, result, it));
        // For 5190 MHz, the distances to 5180 and 5200 are both 10. The strict comparison keeps
        // the earlier entry, so the result is "36".
        return String.valueOf(result.intValue());
    }

    private static void updateClosestChannel(int frequency, AtomicInteger diff, AtomicInteger result, Pair<Integer, Integer> data) {
        // 指定した値と、各チャネルの値の差分を求める
        int distance = Math.abs(frequency - data.second);

        // The strict less-than means ties keep the channel that appears earlier in the list.
        if (distance < diff.intValue()) {
            diff.set(distance);
            result.set(data.first);
        }
    }

    /**
     * 周波数からBandwidth名を返します。
     * @param frequency 周波数[MHz]
     * @return Bandwidth名 2.4GHz帯、5GHz帯以外はAccessPointNone
     */
    private String getBandwidthName(int frequency) {
        // Uses the same bounds as getChannelNumber, so a frequency with a channel always has a
        // matching band name.
        if (2400 <= frequency && frequency <= 2500) {
            return getString(R.string.ping_bandwidth_2_4);
        } else if (4900 <= frequency && frequency <= 5900) {
            return getString(R.string.ping_bandwidth_5);
        } else {
            return getString(R.string.ping_access_point_none);
        }
    }

    private String getRssi(PingResult result) {
        // Ethernet shows the "none" text. Cellular still sets the text here, but
        // updateWifiInfoViews keeps that view invisible.
        if (isEthernet()) {
            return getString(R.string.ping_access_point_none);
        }
        return String.valueOf(result.getRssi());
    }

    private void saveSettings() {
        // The raw field text is stored as-is; togglePing calls this only after validation has
        // passed.
        SettingsStore.saveIpAddress(this, ipAddressInput.getText().toString());
        SettingsStore.saveTestTimes(this, testTimesInput.getText().toString());
        SettingsStore.saveRetryInterval(this, retryIntervalInput.getText().toString());
    }

    private void loadSavedSettings() {
        // Reads through PingSettings, while saveSettings writes through SettingsStore. The bound
        // fields stay referenced for the rest of the activity's life.
        PingSettings pingSettings = new PingSettings();
        ipAddressInput = findViewById(R.id.ping_ip_address_value);
        savedIpAddress = pingSettings.getIpAddress(this);
        ipAddressInput.setText(savedIpAddress);
        testTimesInput = findViewById(R.id.ping_test_times_value);
        testTimesInput.setText(pingSettings.getTestTimes(this));
        retryIntervalInput = findViewById(R.id.ping_retry_interval);
        retryIntervalInput.setText(pingSettings.getRetryInterval(this));
    }

    private void showErrorDialog(String message) {
        // The OK button has no listener, so pressing it only dismisses the dialog and the user
        // stays on the form.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ping_error_dialog_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ping_ok), null)
                .show();
    }

    /**
     * キーボードのEnterキーを押すと次の入力項目へ移動します。
     */
    private void setupEditorActions() {
        EditText ipAddressField = findViewById(R.id.ping_ip_address_value);
        ipAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // A null event (for example from an IME action button) returns false, so the
                // default editor handling still runs.
                if (keyEvent == null) {
                    return false;
                }
                int keycode = keyEvent.getKeyCode();
                // Both the down and the up of Enter are consumed, but focus moves only on up, so
                // one press advances exactly once to the test count field.
                if (keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        EditText testTimesField = findViewById(R.id.ping_test_times_value);
                        testTimesField.requestFocus();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void setupStartButton() {
        // Index order matters: 0 (play) is used when idle by PingCompletionCallback, and 1 (pause)
        // is used by togglePing at start.
        this.playPauseIcons = new Drawable[]{
                getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24px, null),
                getResources().getDrawable(R.drawable.ic_baseline_pause_24px, null)};

        this.startButton = findViewById(R.id.ping_test_start);
        startButton.setOnClickListener(view -> togglePing(view));
    }

    private PingParams buildPingParams() {
        // Integer.parseInt would throw on invalid text, so this must only be called after
        // validateInputs returns an empty key.
        PingParams params = new PingParams();
        params.setIpAddress(ipAddressInput.getText().toString());
        params.setTestTimes(Integer.parseInt(testTimesInput.getText().toString()));
        params.setRetryInterval(Integer.parseInt(retryIntervalInput.getText().toString()));
        return params;
    }

    private boolean isNotMatching(String value, String pattern) {
        // The pattern is compiled on every call. Because the IP pattern has ^ and $ anchors,
        // find() acts as a whole-string match.
        return !Pattern.compile(pattern).matcher(value).find();
    }

    private boolean isOutOfRange(int value, int min, int max) {
        // Both bounds are inclusive: isOutOfRange(10, 10, 30000) is false and isOutOfRange(9, 10,
        // 30000) is true.
        return min > value || value > max;
    }

    private void showIdleState() {
        EditText ipAddress = findViewById(R.id.ping_ip_address_value);
        TextView replyCount = findViewById(R.id.ping_reply_count_value);
        TextView resultTitle = findViewById(R.id.ping_result_title);
        TextView successTimes = findViewById(R.id.ping_success_times_value);
        TextView percentageTitle = findViewById(R.id.ping_percentage_title);
        TextView trialTimes = findViewById(R.id.ping_trial_times_value);

        // Resets the IP field to the last saved value and enables it. The reply count is hidden
        // while the result rows stay visible.
        ipAddress.setText(savedIpAddress);
        ipAddress.setEnabled(true);

        replyCount.setVisibility(View.INVISIBLE);
        resultTitle.setVisibility(View.VISIBLE);
        successTimes.setVisibility(View.VISIBLE);
        percentageTitle.setVisibility(View.VISIBLE);
        trialTimes.setVisibility(View.VISIBLE);
    }

    PingHistory getStatistics() {
        // Returns the same instance that togglePing clears at each start, not a copy.
        return this.statistics;
    }

    boolean isCellular() {
        // Needs networkType to be set by updateNetworkType first, since equals is called on it.
        return networkType.equals(NetworkType.Cellular);
    }

    boolean isEthernet() { return networkType.equals(NetworkType.Ethernet); }

    private void registerNetworkCallback() {
        // ネットワーク接続監視のコールバック
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Shared by onAvailable and onLost. Only the very first callback of either kind, such
            // as the one delivered for an already-connected network right after registration,
            // skips its snackbar; later ones show it.
            private boolean isFirstCallback = true;

            private int getTransportType(@NonNull Network network) {
                ConnectivityManager manager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);

                // Checked in the order cellular, Wi-Fi, Ethernet, so a network with more than one
                // transport reports the first match. Any other transport gives -1.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkCapabilities.TRANSPORT_CELLULAR;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkCapabilities.TRANSPORT_WIFI;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return NetworkCapabilities.TRANSPORT_ETHERNET;
                } else {
                    return -1;
                }
            }

            private void showConnectedMessage(int messageId, ViewGroup view) {
                // The screen is refreshed on every callback, even when there is no message to
                // show.
                refreshNetworkInfo();

                if (messageId != -1) {
                    if (!this.isFirstCallback) {
                        Snackbar.make(view, getString(messageId), Snackbar.LENGTH_SHORT).show();
                    }
                }
                isFirstCallback = false;
            }

            private void showDisconnectedMessage(int messageId, ViewGroup view) {
                // Mirrors showConnectedMessage: it refreshes first, then shows a snackbar unless
                // the id is -1 or this is the first callback.
                refreshNetworkInfo();

                if (messageId != -1) {
                    if (!this.isFirstCallback) {
                        Snackbar.make(view, getString(messageId), Snackbar.LENGTH_SHORT).show();
                    }
                }

                isFirstCallback = false;
            }

            /**
             * 監視を登録した後、対象のネットワークに接続できたときに通知される処理を記述します。
             * @param network 使用する{@link Network}
             */
            @Override
            public void onAvailable(@NonNull Network network) {
                // -1 means no snackbar. An Ethernet network is still recorded in
                // networkTransports, but it gets no message.
                int msgId = -1;

                int transportType = getTransportType(network);
                if (transportType != -1) {
                    networkTransports.put(network.hashCode(), transportType);

                    if (transportType == NetworkCapabilities.TRANSPORT_CELLULAR) {
                        msgId = R.string.ping_snackbar_message_network_change_mobile;
                    } else if (transportType == NetworkCapabilities.TRANSPORT_WIFI) {
                        msgId = R.string.ping_snackbar_message_network_change_wifi;
                    }
                }

                AppLogger.info("onAvailable");
                super.onAvailable(network);

                ViewGroup view = PingTestMainActivity.this.findViewById(android.R.id.content);
                AppLogger.debug("接続");

                final int finalMsgId = msgId;
                // NetworkCallback methods run off the main thread, so the view refresh and
                // snackbar are posted with runOnUiThread.
                PingTestMainActivity.this.runOnUiThread(() -> {
                    showConnectedMessage(finalMsgId, view);
                });
            }

            /**
             * 監視を登録した後、対象のネットワークが利用できなくなったときに通知される処理を記述します。
             * @param network 使用する{@link Network}
             */
            @Override
            public void onLost(@NonNull Network network) {
                int msgId = -1;

                // Only networks recorded in onAvailable can produce a disconnect message. The
                // entry is removed so lost networks do not stay in the map.
                if (networkTransports.containsKey(network.hashCode())) {
                    int transportType = networkTransports.get(network.hashCode());
                    networkTransports.remove(network.hashCode());

                    if (transportType == NetworkCapabilities.TRANSPORT_CELLULAR) {
                        msgId = R.string.ping_snackbar_message_network_disconnect_mobile;
                    } else if (transportType == NetworkCapabilities.TRANSPORT_WIFI) {
                        msgId = R.string.ping_snackbar_message_network_disconnect_wifi;
                    }
                }

                super.onLost(network);

                ViewGroup view = PingTestMainActivity.this.findViewById(android.R.id.content);
                AppLogger.debug("切断");

                final int finalMsgId = msgId;
                PingTestMainActivity.this.runOnUiThread(() -> {
                    showDisconnectedMessage(finalMsgId, view);
                });
            }
        };

        // Wi-Fi、Cellular、Ethernetのネットワーク接続監視の登録
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A request with several transport types matches a network that has any one of them.
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build(), networkCallback);
        }
    }

    private void refreshNetworkInfo() {
        // ネットワーク接続状態が変化した時にUIも変更します
        updateNetworkType();
        // ネットワークに応じた表示を更新する
        updateWifiInfoViews();
    }
}
