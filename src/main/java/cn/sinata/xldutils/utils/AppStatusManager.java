/*
 * Process-wide holder of one status code. It starts at STATUS_RECYCLE, so a new process reads that
 * value until some code calls setAppStatus.
 */
package cn.sinata.xldutils.utils;

/**
 * 记录应用状态（见 Const.AppStatus），启动页设为正常
 */
public class AppStatusManager {
    private static final AppStatusManager INSTANCE = new AppStatusManager();

    private int appStatus = Const.AppStatus.STATUS_RECYCLE;

    private AppStatusManager() {
    }

    public static AppStatusManager getInstance() {
        return INSTANCE;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
