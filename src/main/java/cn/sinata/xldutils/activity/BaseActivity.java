/*
 * Activity base that owns one reusable progress dialog. The dialog is shown and updated through
 * the showDialog overloads, and dismissed on request or on destroy.
 */
package cn.sinata.xldutils.activity;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

import cn.sinata.xldutils.rxutils.RequestHelper;

/**
 * 带加载框的基础Activity
 */
public class BaseActivity extends AppCompatActivity implements RequestHelper {

    private ProgressDialog progressDialog;
    private boolean destroy = false;

    public void showDialog() {
        showDialog("加载中...");
    }

    public void showDialog(String msg) {
        showDialog(msg, true);
    }

    public void showDialog(String msg, boolean cancelable) {
        // Shows nothing once the activity is finishing or destroyed.
        if (destroy || isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Message and cancelable also apply to a dialog that is already showing, so a second call
        // updates it in place.
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(cancelable);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isDestroy() {
        return destroy;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destroy so that no dialog window outlives the activity.
        dismissDialog();
        destroy = true;
        super.onDestroy();
    }
}
