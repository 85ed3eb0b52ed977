/*
 * A Cordova plugin that raises screen brightness for one page and puts the system brightness back
 * when the app leaves the foreground or the page ends. execute routes each JavaScript action by
 * name to a handler, and every handler reads the first argument as a string. The fields shared
 * between handlers, the lifecycle callbacks and the ContentObserver hold the captured system
 * brightness and mode, the page's own brightness, and whether the user moved the slider. The
 * expected order is getPhoneScreenMode, then cancelBright; after that onStop and onResume swap
 * between system and page values, and cancelObserve ends the page. Window changes go through
 * SetTask on the UI thread.
 */
package com.plugin.sytembright;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BrightPlugin extends CordovaPlugin{

    /**
     * Brightness read in cancelBright after the switch to manual mode, and written back by
     * resumeSystemBrightness. It stays -1 until cancelBright succeeds.
     */
    public Integer systemBrightness = -1;
    /**
     * Gates both restore methods. Set by cancelBright and cleared by cancelObserve.
     */
    public boolean qrCodeActivity = false; //是否是在二维码页面

    /**
     * Set by the observer and reset after each onResume, so it covers changes made since the last
     * resume.
     */
    public boolean brightnessChanged = false; //判断进度条是否拖动
    /**
     * Only getPhoneScreenMode assigns this. While it is -1, resumeSystemBrightness takes the
     * non-automatic branch, so JavaScript must call getPhoneScreenMode before cancelBright
     * switches the mode to manual.
     */
    public Integer systemMode = -1;

    /**
     * Page brightness saved by resumeSystemBrightness when leaving. resumeQrcodeBrightness writes
     * it back only when the slider moved.
     */
    public int qrcodeBrightness = -1;


    /**
     * A missing first argument makes getString throw JSONException out of execute. Unknown actions
     * return false. Only getPhoneScreenMode and getCheckPermission ever call the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("cancelBright")) {
            System.out.println("cancleBright");
            String message = args.getString(0);
            System.out.println("message:"+message);
            this.cancelBright(message, callbackContext);
            return true;
        } else if (action.equals("checkPermission")) {
            String message = args.getString(0);
            System.out.println("message:"+message);
            this.checkPermission(message, callbackContext);
            return true;
        } else  if (action.equals("cancelObserve")) {
            String message = args.getString(0);
            this.cancelObserve(message, callbackContext);
            return true;
        } else  if (action.equals("setPhoneScreenMode")) {
            String message = args.getString(0);
            this.setPhoneScreenMode(message, callbackContext);
            return true;
        } else  if (action.equals("getPhoneScreenMode")) {
            String message = args.getString(0);
            this.getPhoneScreenMode(message, callbackContext);
            return true;
        } else  if (action.equals("getCheckPermission")) {
            String message = args.getString(0);
            this.getCheckPermission(message, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * 切换为手动模式,记录系统亮度值并注册亮度变化监听
     */

    private void cancelBright(String message, CallbackContext callbackContext) {
        Activity activity = this.cordova.getActivity();
        try {
            // The mode is switched to manual before reading, so the
            // recorded value is the manual slider value. Writing needs the WRITE_SETTINGS grant,
            // and a failure is only printed.
            this.setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            qrCodeActivity = true;
            systemBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            activity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, mBrightnessObserver);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * The Handler binds to the looper of the thread that builds the plugin, so onChange runs
     * there.
     */
    private ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            System.out.println("selfChange:"+selfChange);
            Activity activity = cordova.getActivity();
            try {
                int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // systemBrightness unboxes for this comparison. Example: recorded 120, user drags
                // to 200, so the flag is set; it stays set even if the user drags back to 120.
                if (brightness != systemBrightness) {
                    brightnessChanged = true;
                }
                int phoneMode = getScreenMode();
                if (phoneMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    System.out.println("手动模式");
                } else if (phoneMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    System.out.println("自动模式");
                }

                // Drops any window override, such as the 0.5 from resumeQrcodeBrightness, so the
                // new system value shows.
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                SetTask task = new SetTask();
                task.setParams(activity, lp);
                // Window attributes are changed on the UI thread, not on the observer's thread.
                activity.runOnUiThread(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //取消监听接口
    public void cancelObserve(String message, CallbackContext callbackContext) {
        Activity activity = this.cordova.getActivity();
        activity.getContentResolver().unregisterContentObserver(mBrightnessObserver); //注销亮度监听
        // Unregister before restoring, because the restore writes SCREEN_BRIGHTNESS and would
        // otherwise fire the observer and set brightnessChanged. The flag is cleared only afterwards,
        // since resumeSystemBrightness does nothing unless it is true.
        this.resumeSystemBrightness();
        // Clear the 0.5 override that onResume may have set on the window.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        SetTask task = new SetTask();
        task.setParams(activity, lp);
        activity.runOnUiThread(task);
        qrCodeActivity = false;
    }

    // 跳转到手机修改屏幕亮度设置界面
    public void checkPermission(String message, CallbackContext callbackContext) {
        Activity activity = this.cordova.getActivity();
        // canWrite exists only from API 23. Below that, no settings screen is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(activity.getBaseContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // No callback is sent from here; JavaScript reads the grant again through
                // getCheckPermission.
                activity.startActivityForResult(intent, 0);
            }
        }

    }

    //获取当前亮度模式
    private int getScreenMode() {
        Activity activity = this.cordova.getActivity();
        // If the read fails, 0 is returned, which equals SCREEN_BRIGHTNESS_MODE_MANUAL, so a
        // failure looks like manual mode.
        int screenMode = 0;
        try {
            screenMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenMode;
    }

    //更改当前亮度模式
    private void setScreenMode(int mode) {
        Activity activity = this.cordova.getActivity();
        try {
            // Without the WRITE_SETTINGS grant, putInt throws, and the exception is only printed.
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置手机屏幕模式
    private void setPhoneScreenMode(String args, CallbackContext callbackContext) {
        // A non-numeric string throws NumberFormatException, which is not caught and leaves
        // execute. The callback is never answered.
        int screenMode = Integer.valueOf(args).intValue();
        this.setScreenMode(screenMode);

    }

    // 获取手机当前屏幕模式
    private void getPhoneScreenMode (String args, CallbackContext callbackContext) {
        try {
            // Records the mode the resume logic treats as the user's own setting.
            systemMode = this.getScreenMode();
            System.out.println("brightMode:"+systemMode);
            // Sent as text, for example "1" for automatic.
            callbackContext.success(systemMode.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 检查权限
    private void getCheckPermission (String args, CallbackContext callbackContext) {
        Activity activity = this.cordova.getActivity();
        // Below API 23 neither success nor error is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(activity.getBaseContext())) {
                callbackContext.success("false");
            } else {
                callbackContext.success("true");
            }
        }

    }

    //捕获界面被激活
    @Override
    public void onResume(boolean multi) {
        super.onResume(multi);
        System.out.println("恢复Activity:"+multi);
        // Restore first, then reset the flag, because resumeQrcodeBrightness reads brightnessChanged.
        this.resumeQrcodeBrightness();
        brightnessChanged = false;
    }

    //捕获判断activity退到后台
    @Override
    public void onStop() {
        super.onStop();
        // Only the system setting is restored here. qrCodeActivity stays true, so onResume
        // reapplies the page brightness.
        this.resumeSystemBrightness();
    }


    // The activity goes away without cancelObserve: stop watching here.
    @Override
    public void onDestroy() {
        super.onDestroy();
        cordova.getActivity().getContentResolver().unregisterContentObserver(mBrightnessObserver);
    }

    /**
     * Saves the page's current brightness into qrcodeBrightness, then writes systemBrightness
     * back. When the recorded mode was automatic, it also switches back to automatic, but only if
     * the phone is still manual. Example: systemMode 1, phone 0, page 200, recorded 120 gives
     * qrcodeBrightness 200, mode automatic, brightness 120. If the user already chose automatic,
     * nothing is written and qrcodeBrightness keeps its old value.
     */
    public void resumeSystemBrightness() {
        Activity activity = cordova.getActivity();
        int phoneMode = this.getScreenMode();
        System.out.println("systemmode:"+systemMode);
        if (qrCodeActivity) {
            if (systemMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (phoneMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    System.out.println("systemBrightnesss:"+systemBrightness);
                    try {
                        qrcodeBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        this.setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, systemBrightness);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // With a manual or unknown recorded mode, only the brightness value is
                    // restored and the mode is left alone.
                    qrcodeBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    System.out.println("systemBrightness:"+systemBrightness);
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, systemBrightness);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Only runs while qrCodeActivity is set. Automatic mode is first switched to manual so that a
     * written value takes effect. If the slider moved, the saved page value goes back into the
     * system setting; otherwise only this window is overridden and the system setting keeps the
     * value onStop restored.
     */
    public void resumeQrcodeBrightness() {
        if (qrCodeActivity) {
            int phoneMode = this.getScreenMode(); //检测手机当前的亮度模式
            Activity activity = this.cordova.getActivity();
            try {
                if (phoneMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    System.out.println("自动模式下的qrcodeBrightness:"+qrcodeBrightness);
                    this.setScreenMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // 判断是否拖动进度条
                    System.out.println("自动模式下拖动进度条:"+brightnessChanged);
                    if (brightnessChanged) {
                        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, qrcodeBrightness);
                    } else {
                        System.out.println("自动模式下没有改变进度条");
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        // Window brightness is a fraction from 0 to 1, so 0.5 is half and affects
                        // only this window.
                        lp.screenBrightness = 0.5f;
                        SetTask task = new SetTask();
                        task.setParams(activity, lp);
                        activity.runOnUiThread(task);
                    }
                } else {
                    // 手动模式下判断是否拖动进度条
                    System.out.println("手动模式下拖动进度条:"+brightnessChanged);
                    if (brightnessChanged) {
                        // The manual branch differs from the automatic one only in not changing
                        // the mode.
                        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, qrcodeBrightness);
                    } else {
                        System.out.println("手动模式下没有改变进度条");
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.screenBrightness = 0.5f;
                        SetTask task = new SetTask();
                        task.setParams(activity, lp);
                        activity.runOnUiThread(task);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries an activity and layout params to the UI thread. setParams must come before run, and
     * each use makes a new instance.
     */
    private class SetTask implements Runnable {
        private Activity target = null;
        private WindowManager.LayoutParams lp = null;

        public void run() {
            // lp is the object from getAttributes, changed in place. Setting it again makes the
            // window apply the change.
            target.getWindow().setAttributes(lp);
        }

        public void setParams(Activity target, WindowManager.LayoutParams lp) {
            this.target = target;
            this.lp = lp;
        }
    }

}
