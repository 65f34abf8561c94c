/*
 * Base for fragments that load on visibility. Each time the fragment is marked visible to the
 * user, lazyLoad runs. Two helpers start an activity by class.
 */
package com.evrevex.njsw.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    private boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // lazyLoad runs on every change to visible, not only the first, so subclasses must guard
        // against loading twice.
        if (isVisible) {
            lazyLoad();
        }
    }


    //Fragment对用户可见时调用
    public abstract void lazyLoad();


    /**
     * startAc this method to
     *           start an activity
     * @param mClass
     *              activity class
     */
    public void startAc(Class mClass)
    {
        Intent mIntent = new Intent(getActivity(), mClass);
        startActivity(mIntent);
    }

    public void startAcForResult(Class mClass,int requestCode)
    {
        Intent mIntent = new Intent(getActivity(), mClass);
        // The result comes back to this fragment's onActivityResult with the same requestCode.
        startActivityForResult(mIntent,requestCode);
    }

}
