/*
 * Maps a layout id, a root-view tag or a BR field id to the binding object, layout id or property
 * name the data-binding runtime asks for. It covers four subscribe fragment layouts and three BR
 * ids, each lookup a plain switch. A key with no case falls through to null or 0.
 */
package androidx.databinding;

import android.view.View;

import com.lannonia.lightdj.R;

/**
 * Maps each data-bound layout to its binding class. DataBindingUtil creates this class by its
 * name, androidx.databinding.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Switch cases need R.layout values to be compile-time constants, which they are in an app
        // module's R class but not in a library module's.
        switch (layoutId) {
            case R.layout.fragment_subscribe_details:
                return new com.lannonia.lightdj.databinding.FragmentSubscribeDetailsBindingImpl(component, view);
            case R.layout.fragment_subscribe_notice:
                return new com.lannonia.lightdj.databinding.FragmentSubscribeNoticeBindingImpl(component, view);
            case R.layout.fragment_subscribe_settings:
                return new com.lannonia.lightdj.databinding.FragmentSubscribeSettingsBindingImpl(component, view);
            case R.layout.fragment_subscribe_status:
                return new com.lannonia.lightdj.databinding.FragmentSubscribeStatusBindingImpl(component, view);
        }
        // Any other layout id, including one that is not data-bound, gets no binding here.
        return null;
    }

    // No data-bound layout has a merge root.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    // The tag is the one each layout's root carries, e.g. "layout/fragment_subscribe_status_0".
    @Override
    public int getLayoutId(String tag) {
        switch (tag) {
            // Each layout is listed only by its _0 tag, so any other tag, e.g.
            // "layout/fragment_subscribe_status_1", returns 0.
            case "layout/fragment_subscribe_details_0":
                return R.layout.fragment_subscribe_details;
            case "layout/fragment_subscribe_notice_0":
                return R.layout.fragment_subscribe_notice;
            case "layout/fragment_subscribe_settings_0":
                return R.layout.fragment_subscribe_settings;
            case "layout/fragment_subscribe_status_0":
                return R.layout.fragment_subscribe_status;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // The BR ids are constants too, and any id without a case returns null rather than a name.
        switch (id) {
            case com.lannonia.lightdj.BR._all:
                return "_all";
            case com.lannonia.lightdj.BR.billingViewModel:
                return "billingViewModel";
            case com.lannonia.lightdj.BR.subscriptionViewModel:
                return "subscriptionViewModel";
        }
        return null;
    }
}
