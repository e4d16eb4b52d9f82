/*
 * Fragment base that inflates contentViewId() and calls onFirstVisibleToUser() once, the first
 * time it is both resumed and marked visible. onResume and setUserVisibleHint both run the check,
 * so whichever of the two comes last triggers it.
 */
package cn.sinata.xldutils.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sinata.xldutils.activity.BaseActivity;
import cn.sinata.xldutils.rxutils.RequestHelper;
import cn.sinata.xldutils.utils.SPUtils;

/**
 * 基础Fragment：contentViewId()为布局，第一次对用户可见时回调onFirstVisibleToUser()
 */
public abstract class BaseFragment extends Fragment implements RequestHelper {

    private boolean firstVisibleDone = false;

    public abstract int contentViewId();

    public void onFirstVisibleToUser() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(contentViewId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFirstVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkFirstVisible();
    }

    private void checkFirstVisible() {
        // getView() can still be null when the hint is set before onCreateView.
        if (!firstVisibleDone && isResumed() && getUserVisibleHint() && getView() != null) {
            firstVisibleDone = true;
            onFirstVisibleToUser();
        }
    }

    public int getUserId() {
        // Returns -1 when no userId is stored, which is the SPUtils default.
        return SPUtils.instance().getInt("userId");
    }

    @Override
    public void dismissDialog() {
        FragmentActivity activity = getActivity();
        // Any other host activity has no dialog to close, so nothing happens.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).dismissDialog();
        }
    }
}
