package com.galtenor.kxqp.background;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.galtenor.kxqp.guideline.model.ModelUtils;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.GifView;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Plays the numbered gifs 0.gif, 1.gif and so on from assets or a directory, then shows a yes/no
 * panel that either closes the dialog or launches the configured intent.
 */
public class GifDialogFragment extends DialogFragment {
    private final ArrayList<String> gifFiles = new ArrayList<>();
    private final Properties configProps = new Properties();
    private Context appContext;
    private GifView gifView;
    private ViewGroup gifContainer;
    private String gifDir;
    private String gifFileName;
    private String message;
    private Intent jumpIntent;
    private int layoutId;
    private String propKey;
    public OnCloseListener listener;
    boolean inflated = false;
    private boolean interceptBackKey;
    private int gifCount = 0;
    private int gifIndex = 0;
    /**
     * 是否为内置的gif，true表示从{@link android.content.res.AssetManager}加载，false表示从外部存储加载
     */
    private boolean isAsset = true;
    private int repeatCount = 0;
    private String currentGifName = "";
    /**
     * Set in onSaveInstanceState. After that point dismiss is not called, because a fragment
     * transaction after state is saved throws IllegalStateException.
     */
    private boolean stateSaved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("ShowDialogFragment", "onCreate");
        stateSaved = false;
        setStyle(STYLE_NO_TITLE, R.style.theme_dialog_no_title);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Removes the dim behind the dialog, so only the layout's own background shows.
            params.dimAmount = 0f;//no background dim
            window.setAttributes(params);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v("ShowDialogFragment", "onAttach");
        appContext = getActivity();
        jumpIntent = new Intent();
        if (activity instanceof OnCloseListener) {
            listener = (OnCloseListener) activity;
        }
        message = getArguments().getString("tx_message");
        propKey = getArguments().getString("keyOfProp");
        String girParentPath = getArguments().getString("girParentPath");
        gifDir = girParentPath + "/gif";
        interceptBackKey = getArguments().getBoolean("interceptBackKey", true);
        Log.d("ShowDialogFragment", "mInterceptBackKey = " + interceptBackKey);
        // The argument defaults to false, so it overrides the field's initial true unless the
        // caller passes true.
        isAsset = getArguments().getBoolean("is_asset", false);

        //从assets或文件目录获取gif的个数和配置文件config.prop
        if (isAsset) {
            AssetManager assetManager = activity.getAssets();
            try {
                String[] list = assetManager.list(gifDir);
                gifCount = (list == null ? 0 : list.length);
                gifFiles.clear();
                if (gifCount > 0) {
                    gifFiles.addAll(Arrays.asList(list).subList(0, gifCount));
                }
                AssetManager assets = appContext.getAssets();
                try (InputStream config = assets.open(girParentPath + "/config.prop")) {
                    configProps.load(config);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("ShowDialogFragment", "e :" + e.getLocalizedMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ShowDialogFragment", "e: " + e.getLocalizedMessage());
            }
        } else {
            File file = new File(gifDir);
            try {
                String[] list = file.list();
                gifCount = (list == null ? 0 : list.length);
                gifFiles.clear();
                gifFiles.addAll(Arrays.asList(list).subList(0, gifCount));
                // The stream is closed after load. A missing config file only leaves
                // configProps empty, so every gif plays once.
                try (InputStream config = new FileInputStream(girParentPath + "/config.prop")) {
                    configProps.load(config);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("ShowDialogFragment", "e :" + e.getLocalizedMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ShowDialogFragment", "e: " + e.getLocalizedMessage());
            }
        }

        String packageName = getArguments().getString("packageName");
        String activityName = getArguments().getString("activityName");
        // A component is set only when both names are given. An action can be added on top of it.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)) {
            jumpIntent.setComponent(new ComponentName(packageName, activityName));
        }
        String jumpAction = getArguments().getString("jumpAction");
        if (!TextUtils.isEmpty(jumpAction)) {
            jumpIntent.setAction(jumpAction);
        }
        // Needed because the intent may be started from a context outside an existing task.
        jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v("ShowDialogFragment", "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("ShowDialogFragment", "onCreateView " + interceptBackKey);
        boolean b = interceptBackKey;
        layoutId = getArguments().getInt("layoutName", 0);
        if (layoutId != 0) {
        }
        // The view always comes from the "notification_main" layout, whatever layoutName holds.
        final View view = DeviceViewHelper.inflateLayout(appContext, "notification_main");
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.FILL);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        if (view != null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v("ShowDialogFragment", "onCreateView");
        super.onViewCreated(view, savedInstanceState);

        final ViewStub dynamicStub = getView().findViewById(R.id.vs_dynamic_effect);
        TextView go = getView().findViewById(R.id.bt_go);
        VmCapFlagBase.setBackground(go, FlavorUtil.getDrawable(appContext, "dialog_bt_right_selector"), "bt_go");
        final ViewGroup folderDialog = getView().findViewById(R.id.ll_folder_dialog);
        final ViewGroup rootLayout = getView().findViewById(R.id.fl_root);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The dialog's parent is sized to the full screen in pixels so the overlay covers the
        // display.
        ViewGroup parent = (ViewGroup) folderDialog.getParent();
        ViewGroup.LayoutParams parentLlp = parent.getLayoutParams();
        parentLlp.width = dm.widthPixels;
        parentLlp.height = dm.heightPixels;
        parent.setLayoutParams(parentLlp);

        TextView tv = getView().findViewById(R.id.tx_message);
        tv.setText(message);
        TextView vanish = getView().findViewById(R.id.bt_vanish);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflateDynamicEffect(dynamicStub, folderDialog);
            }
        });
        // Without back-key interception the text dialog is skipped: the background is filled and
        // the animation starts at once.
        if (!interceptBackKey) {
            //如果不处理back键，直接显示动画
            rootLayout.setBackgroundColor(appContext.getResources().getColor(R.color.user_center_bg));
            inflateDynamicEffect(dynamicStub, folderDialog);
        }
        vanish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ShowDialogFragment", "bt_vanish onClick: " + stateSaved + ", " + listener);
                if (listener != null) {
                    //通知调用方关闭
                    listener.onClose();
                }
                if (!stateSaved) {
                    //状态保存后不再调用dismiss
                    dismiss();
                }
            }
        });
        // A resource id of 0 means the resource is not present in this build, so the checkbox
        // setup is skipped.
        if (R.id.ll_checkbox != 0) {
            LinearLayout checkBoxLayout = getView().findViewById(R.id.ll_checkbox);
            if (checkBoxLayout == null) {
                return;
            }
            if (!TextUtils.isEmpty(propKey)) {
                checkBoxLayout.setVisibility(View.VISIBLE);
                if (R.id.cb_noToast != 0) {
                    final CheckBox checkBox = checkBoxLayout.findViewById(R.id.cb_noToast);
                    checkBox.setButtonDrawable(R.drawable.checkbox_add);

                    checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            // Each toggle stores the checked state under propKey in
                            // "sp_permisson".
                            AppListHelper.putPrefBoolean(appContext, "sp_permisson", propKey, checked);
                        }
                    });
                    checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The whole row acts as the checkbox's hit area.
                            checkBox.performClick();
                        }
                    });
                }
            } else {
                checkBoxLayout.setVisibility(View.GONE);
                Log.v("ShowDialogFragment", "onViewCreated: " + propKey);
            }
        }
    }

    /**
     * Dialog关闭监听接口
     */
    public interface OnCloseListener {
        void onClose();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    private void inflateDynamicEffect(ViewStub dynamicStub, ViewGroup folderDialog) {
        try {
            // The flag is set before inflate because a ViewStub can be inflated only once. A
            // second tap is then a no-op, even if the first attempt threw.
            if (!inflated) {
                inflated = true;
                dynamicStub.inflate();
                setupGifViews();
                folderDialog.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ShowDialogFragment", "e:" + e.getLocalizedMessage());
        }
    }

    private void setupGifViews() {
        gifContainer = getView().findViewById(R.id.ll_dialog2);

        gifView = getView().findViewById(R.id.gif);
        // Looping is off so that onEnd fires after every pass, and this listener decides whether
        // to replay.
        gifView.looping = false;
        gifView.setOnEndListener(new GifView.OnEndListener() {
            @Override
            public void onEnd() {
                // Plays the gif N times, where N comes from config.prop with a default of 1. For
                // example, "0.gif=3" replays while 2 > repeatCount, so repeatCount goes 0 and then
                // 1, giving three passes in total.
                boolean enableRepeat = Integer.parseInt(configProps.getProperty(currentGifName, "1")) - 1 > repeatCount;
                if (enableRepeat) {
                    repeatCount++;
                    //循环播放该gif
                    gifView.setMovie(gifView.getMovie());
                    gifView.setPaused(false);
                } else {
                    // At the last index the yes/no panel appears and playback stops.
                    if (gifIndex >= gifCount - 1) {
                        gifContainer.setVisibility(View.VISIBLE);
                        repeatCount = 0;
                    } else {
                        //播放下一个
                        gifIndex++;
                        playNextGif();
                    }
                }

            }
        });
        gifView.setOnClickListener(new NextGifClickListener());
        resetGifIndex();
        getView().findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGifIndex();
            }
        });
        View yes = getView().findViewById(R.id.bt_yes);
        TextView tx_goto = getView().findViewById(R.id.tv_goto);
        // Without back-key interception, yes only closes the dialog. Otherwise it opens the jump
        // intent and always dismisses, even when the launch fails.
        if (!interceptBackKey) {
            tx_goto.setText(R.string.now_to_close);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!stateSaved) {
                        dismiss();
                    }
                }
            });
        } else
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        appContext.startActivity(jumpIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String model = ModelUtils.getCurrentModel(appContext);
                        Log.e("ShowDialogFragment", model + " is error!");

                        String manufacturer = AppListHelper.getManufacturer(appContext);
                        // On Huawei devices that cannot read the app list, the app list setting is
                        // reset to its default before the toast appears.
                        if ("huawei".equals(manufacturer) && !AppListHelper.canReadAppList(appContext, false, null)) {
                            AppListHelper.markAppListDefault(appContext);
                        }
                        Toast.makeText(appContext, R.string.jump_set_error, Toast.LENGTH_SHORT).show();
                    } finally {
                        dismiss();
                    }
                }
            });
    }

    /**
     * Restarts the sequence from 0.gif and hides the yes/no panel. If no gif can be loaded, the
     * dialog is dismissed instead.
     */
    private void resetGifIndex() {
        gifIndex = 0;
        playNextGif();
        gifContainer.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // The window is stretched to match parent on every resume.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        super.onResume();
        // gifView is null until the effect is inflated. Once inflated, the current gif resumes
        // with its repeat count reset.
        if (gifView != null) {
            repeatCount = 0;
            gifView.setPaused(false);
            gifView.setVisibility(View.VISIBLE);
        }
    }

    //加载下一个gif文件
    private void playNextGif() {
        repeatCount = 0;
        // Clicking is disabled on each load. Skipping by tap only works once something makes the
        // view clickable again.
        gifView.setClickable(false);
        while (gifIndex < gifCount) {
            gifFileName = gifIndex + ".gif";
            Log.v("ShowDialogFragment", "gifFile:" + gifFileName + " gifCount:" + gifCount);
            if (gifFiles.contains(gifFileName)) {
                String gifPath = gifDir + "/" + gifFileName;
                try {
                    if (isAsset) {
                        gifView.setMovieResource(appContext.getAssets().open(gifPath));
                    } else {
                        gifView.setMovieResource(gifPath);
                    }
                    currentGifName = gifFileName;
                    break;
                } catch (Exception e) {
                    Log.e("ShowDialogFragment", gifPath + "is not exist. e:" + e.getLocalizedMessage());
                }
            }
            gifIndex = gifIndex + 1;
        }
        Log.v("ShowDialogFragment", "gifIndex:" + gifIndex + " gifCount:" + gifCount);
        // Running past the last index closes the dialog.
        if (gifIndex >= gifCount) {
            dismiss();
            Log.e("ShowDialogFragment", "gif file no exist");
            return;
        }
    }

    /**
     * Skips the rest of the current gif. Skipping past the last one dismisses the dialog.
     */
    private class NextGifClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            repeatCount = 0;
            gifIndex = gifIndex + 1;
            playNextGif();
        }
    }
}
