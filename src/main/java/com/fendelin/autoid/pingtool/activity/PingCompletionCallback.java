/*
 * Restores the screen once a ping run finishes. It logs the outcome, clears the activity's
 * isPinging flag, and then posts the control re-enabling to the main looper.
 */
package com.fendelin.autoid.pingtool.activity;

import android.os.Handler;
import android.os.Looper;

import logging.AppLogger;

class PingCompletionCallback extends PingTask.PingCallback {
    final PingTestMainActivity activity;

    PingCompletionCallback(PingTestMainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * コントロールの活性状態を切り替え、開始ボタンのアイコンを切り替えます。
     */
    private void enableControls() {
        activity.setInputsEnabled(true);
        // 停止中のアイコンに変更する
        activity.startButton.setImageDrawable(activity.playPauseIcons[0]);
    }

    @Override
    public void onResult(Boolean result)
    {
        // ログ出力
        AppLogger.debug("非同期処理:" + result);

        activity.isPinging = false;
        // コントロールを有効に戻す
        new Handler(Looper.getMainLooper()).post(() -> enableControls());
    }
}
