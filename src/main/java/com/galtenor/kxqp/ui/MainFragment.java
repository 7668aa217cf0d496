package com.galtenor.kxqp.ui;

import androidx.fragment.app.Fragment;

public class MainFragment extends Fragment {
    public static boolean activeFlag;
    public static int currentDialogId;
    public static int dialogRequestCode;
    public static boolean engineDownloadStarted;
    public static boolean engineOpenRequested;
    public static boolean returnFromVipDialog;
    public static MainScrollView mainScrollView;

    public interface BundleCallback {}
    public interface BannerCallBack {}
    public interface ScrollCallback {}
}
