/*
 * Shows the device's images in a grid so the user can pick one picture, optionally through a
 * square crop, and passes the pick to ImageSelectorManager and CustomImageUtil before closing.
 * Storage permission gates loading: onCreate or onRequestPermissionsResult calls initData, which
 * resets the manager and starts a FolderLoader whose onFoldersLoaded callback fills the adapter
 * and attaches it to the grid. A bottom bar opens a folder list in a PopupWindow that slides up,
 * and the dismissing flag with a 500 ms delay keeps the slide-out in step with the dismissal. Grid
 * picks, camera results and crop results all select slot 0 and finish. onClick routes by each
 * view's numeric tag, matching the indexes 0 to 4 that initViews passes to findViewByIdWithTag.
 */
package com.galtenor.kxqp.photo_selector.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.photo_selector.adapter.AlbumAdapter;
import com.galtenor.kxqp.photo_selector.adapter.FolderAdapter;
import com.galtenor.kxqp.photo_selector.model.ImageInfo;
import com.galtenor.kxqp.photo_selector.model.PhotoFolder;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.photo_selector.data.FolderLoader;
import com.galtenor.kxqp.photo_selector.data.ImageSelectorManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.IntentUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageShowActivity extends BaseFragmentActivity implements View.OnClickListener,
        AlbumAdapter.OnItemClickListener, FolderLoader.OnFoldersLoadedListener {

    /**
     * Log tag shared by every Log.d call in this activity.
     */
    private static final String TAG = "ImageShowActivity";

    /**
     * 拍照结果的请求码
     */
    private static final int TAKE_PHOTO_REQUEST = 1001;

    /**
     * 剪切结果的请求码
     */
    private static final int CROP_RESULT = 6709;

    /**
     * Inflated layout root; initViews looks up its children through it, so it must be non-null
     * before initViews runs.
     */
    private View rootView;
    /**
     * Holds the activity itself, so dialogs, resources and system services can use it as their
     * Context.
     */
    private Context context;

    /**
     * 照片管理类
     */
    private ImageSelectorManager photoManager;

    /**
     * 按钮组
     */
    private ImageView backView;
    /**
     * Shows the current folder's name and image count, and opens the folder popup when tapped.
     */
    private TextView folderTextView;
    /**
     * Gets its adapter only in onFoldersLoaded, so it stays empty until the folders arrive.
     */
    private GridView imageGridView;
    /**
     * The popup is anchored below this bar, and its measured height is subtracted from the screen
     * height to get the slide distance.
     */
    private RelativeLayout bottomSelectorLayout;
    /**
     * Made visible while the folder popup is open; tapping it closes the popup.
     */
    private FrameLayout maskLayout;
    /**
     * Set clickable while the popup is open, so taps on the page close it; set back to
     * non-clickable after dismissal.
     */
    private RelativeLayout rootContainer;

    /**
     * 文件夹选择容器
     */
    private PopupWindow folderPopupWindow;

    /**
     * 标记文件夹弹窗正在消失
     */
    private boolean dismissing = false;

    /**
     * 文件夹数据
     */
    private List<PhotoFolder> folders;

    /**
     * 存储当前选中的文件夹
     */
    public static int selectedFolderIndex;

    /**
     * 图片适配器
     */
    private AlbumAdapter imageAdapter;

    /**
     * 需要裁剪
     */
    private boolean needCrop;

    /**
     * 是否使用原图
     */
    private boolean needOrigin;

    /**
     * Absolute path of the last cropped file; it is set only when a crop result comes back.
     */
    private String croppedPath;

    /**
     * Receives the camera permission result from onRequestPermissionsResult; gain is true only for
     * PERMISSION_GRANTED.
     */
    public interface PermissionCallback {
        public void onCameraPermissionResult(boolean gain);
    }

    /**
     * Only one listener is held; setPermissionCallback replaces it, and a null value means camera
     * results are only logged.
     */
    public PermissionCallback permissionCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // permissions and grantResults are parallel arrays, so index i pairs each permission with
        // its result.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A denied storage permission shows a dialog and returns, which also skips any
                // later entries in the arrays, such as CAMERA. A granted one loads the data that
                // onCreate postponed.
                boolean interrupt = showPermissionDialog(permission, grantResult);
                if (interrupt) {
                    return;
                } else {
                    initData();
                }
            } else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
                Log.d(TAG, "onRequestPermissionsResult: " + grantResult);
                if (permissionCallback != null) {
                    permissionCallback.onCameraPermissionResult(grantResult == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }

    /**
     * Returns true when the permission was denied and a dialog was built, and false when it was
     * granted. The message and button text depend on whether a rationale may still be shown: if
     * so, the right button asks again with request code 1; if not, it opens this app's settings
     * page and finishes.
     */
    private boolean showPermissionDialog(final String permission, int grantResult) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            final boolean result = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission);
            Log.d(TAG, "onRequestPermissionsResult: result = " + result + ", " + permission + ", " + grantResult);
            // A one-element array gives the anonymous listeners a flag they can change, so the
            // dismiss listener can tell a right-button close from any other close.
            final boolean[] granted = {false};
            NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setMessage(DensityUtil.getString(context, result ? "permission_sd_01" : "permission_sd_02"))
                    .setHideLeft(true)
                    .setRightText(DensityUtil.getString(context, result ? "permission_go_01" : "permission_go_02"))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Set before any request or navigation, so the dismiss listener that
                            // runs later does not finish the activity a second time.
                            granted[0] = true;
                            if (result) {
                                ActivityCompat.requestPermissions(ImageShowActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            } else {
                                Intent intent = IntentUtil.getAppSettingsIntent(context.getPackageName());
                                if (intent != null) {
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onClickLeft(Dialog dialog) {

                        }
                    });
            // The outside-touch and dismiss-listener settings below are applied only when show
            // returns a dialog that is not already showing.
            Dialog dialog = builder.show(context);
            //设置点击屏幕外无法取消弹窗
            if (dialog != null && !dialog.isShowing()) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Closing the dialog without pressing the right button leaves storage
                        // denied, so the page closes.
                        if (!granted[0]) {
                            //未点击右侧按钮就关闭页面
                            finish();
                        }
                    }
                });
            }
            // Reported as an interrupt whether or not a dialog could be shown.
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context must be set before inflation, because the layout is inflated from it.
        super.onCreate(savedInstanceState);
        context = this;
        rootView = DeviceViewHelper.inflateLayout(context, "activity_image_show");
        // If inflation fails, no content view is set and the view fields stay null.
        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
        // A false result returns early; initData then runs only from onRequestPermissionsResult
        // once storage is granted.
        if (!PermissionRequester.requestStoragePermissions(context, 1, null)) {
            return;
        }
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //接受需要裁剪的标识
        needCrop = getIntent().getBooleanExtra("needCrop", false);
        // needCrop takes priority over this flag in both pick paths; origin only matters when no
        // crop is requested.
        needOrigin = getIntent().getBooleanExtra("origin", false);
        //获取照片管理类
        photoManager = ImageSelectorManager.getInstance();
        // Clears the shared manager's earlier selections before loading, so this pick starts
        // fresh.
        photoManager.reset();
        //初始化自定义图库适配器
        imageAdapter = new AlbumAdapter((Activity) context, null);
        //初始化加载图片文件夹
        new FolderLoader(this, null, this);
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // The third argument of each lookup below is the index that onClick later reads back from
        // the view's tag.
        FindViewUtil findViewHelper = FindViewUtil.getInstance(context);
        backView = (ImageView) findViewHelper.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backView.setOnClickListener(this);

        TextView tv_title = (TextView) findViewById(DensityUtil.getId(context, "title"));
        // The grid has no tag, because grid taps go through the adapter's item listener, not
        // onClick.
        imageGridView = (GridView) findViewById(R.id.gv_image_show);
        folderTextView = (TextView) findViewHelper.findViewByIdWithTag(rootView, R.id.tv_folder_select, 1);
        folderTextView.setOnClickListener(this);
        rootContainer = (RelativeLayout) findViewHelper.findViewByIdWithTag(rootView, R.id.activity_image_show, 2);
        // The root container only reacts to taps while clickable; showFolderPopup and
        // dismissFolderPopup switch that on and off.
        rootContainer.setOnClickListener(this);

        bottomSelectorLayout = (RelativeLayout) findViewHelper.findViewByIdWithTag(rootView, R.id.rl_bottom_selector, 3);
        // Applies the "add_title_bg" drawable from FlavorUtil to the bottom bar under the key
        // "rl_bottom_selector".
        VmCapFlagBase.applyBackground(bottomSelectorLayout, FlavorUtil.getDrawable(context, "add_title_bg"),
                "rl_bottom_selector");
        bottomSelectorLayout.setOnClickListener(this);

        maskLayout = (FrameLayout) findViewHelper.findViewByIdWithTag(rootView, R.id.fl_bg, 4);
        maskLayout.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // Each registered view must carry a numeric tag; a null tag throws NullPointerException,
        // and a non-numeric tag throws NumberFormatException.
        int tag = Integer.parseInt(v.getTag().toString());
        switch (tag) {
            case 0:
                handleBack();
                break;
            case 1:
                showFolderPopup();
                break;
            // Taps on the container, the bottom bar or the mask all close the folder popup.
            case 2:
            case 3:
            case 4:
                dismissFolderPopup();
                break;
        }
    }

    /**
     * 展示文件夹弹窗
     */
    private void showFolderPopup() {
        // Tapping again while the popup is open does nothing, so only one popup can exist at a
        // time.
        if (folderPopupWindow != null && folderPopupWindow.isShowing()) {
            return;
        }
        if (rootContainer != null) {
            rootContainer.setClickable(true);
        }
        // A null list, before folders have loaded, is not treated as empty and goes on to build
        // the popup. Only a loaded empty list shows the toast.
        if (folders != null && folders.size() == 0) {
            // 当文件夹size等于0的时候,需要提示没有图片
            String no_image_photos = DeviceViewHelper.getString(context, "no_image_photos");
            // If the "no_image_photos" string is missing, the tap is ignored silently.
            if (TextUtils.isEmpty(no_image_photos)) {
                return;
            }
            ToastUtil.showToast(context, no_image_photos);
            return;
        }
        if (maskLayout != null) {
            maskLayout.setVisibility(View.VISIBLE);
        }
        // The popup layout is looked up by name at run time rather than through a generated R id.
        int identify = context.getResources().getIdentifier("window_image_folder_ly", "layout", context.getPackageName());
        View contentView = LayoutInflater.from(context).inflate(identify, null, false);
        ListView listView = (ListView) contentView.findViewById(DeviceViewHelper.getId(context, "lv_image_folder"));
        FolderAdapter folderAdapter = new FolderAdapter((Activity) context, folders);
        listView.setAdapter(folderAdapter);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        // The height is two thirds of the screen, divided first: a 1920 px screen gives 1920 / 3 *
        // 2 = 1280 px, and 1921 px also gives 1280.
        folderPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height / 3 * 2, true);
        // A background drawable is set so the PopupWindow handles its window background and
        // touches outside it.
        folderPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        folderPopupWindow.setOutsideTouchable(false);
        folderPopupWindow.setFocusable(false);
        folderPopupWindow.showAsDropDown(bottomSelectorLayout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name and count come from photoManager.getFolders(), and the images come from
                // the folders field; onFoldersLoaded fills both from the same list, so position
                // indexes both alike.
                folderTextView.setText(photoManager.getFolders().get(position).name + " (" + photoManager.getFolders().get(position).images.size() + ")");
                imageAdapter.setItems(folders.get(position).images);
                if (folderPopupWindow != null && folderPopupWindow.isShowing()) {
                    dismissFolderPopup();
                }
            }
        });

        // The slide starts this far below the popup's place, which is the display height minus the
        // bottom bar's measured height. For example, 1920 - 144 = 1776 px, so the list rises 1776
        // px to its place.
        int tempHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - measureViewHeight(bottomSelectorLayout);
        Log.d(TAG, "tempHeight = " + tempHeight);
        Animation inAnimation = createInAnimation(context, tempHeight);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "inAnimation start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "inAnimation end");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The animation is attached to the content view and then started, so it runs when the
        // popup's content first draws.
        folderPopupWindow.getContentView().setAnimation(inAnimation);
        inAnimation.start();

    }

    /**
     * 通过测量获取某个view的height
     *
     * @param view 要测量的view
     * @return 测量得到的高度
     */
    private int measureViewHeight(View view) {
        // Both specs are UNSPECIFIED, so the view reports the height it wants, even if no layout
        // pass has run yet; measuring again also overwrites its earlier measured size.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        return view.getMeasuredHeight();
    }

    /**
     * 获取view的弹出动画
     *
     * @param context      上下文
     * @param needTopAlign 动画起始的纵向偏移,选择窗口从该位置上移到原位
     * @return 弹出动画
     */
    private Animation createInAnimation(Context context, int needTopAlign) {
        AnimationSet animationSet = new AnimationSet(context, null);
        // fillAfter keeps the view at the end position after the 500 ms translate ends.
        animationSet.setFillAfter(true);
        TranslateAnimation inAnimation = new TranslateAnimation(0, 0, needTopAlign, 0);
        inAnimation.setDuration(500);
        animationSet.addAnimation(inAnimation);
        return animationSet;
    }

    /**
     * 获取view的消失动画
     *
     * @param context              上下文
     * @param needBottomAlignEdges 动画结束的纵向偏移,选择窗口下移至该位置
     * @return 消失动画
     */
    private Animation createOutAnimation(Context context, int needBottomAlignEdges) {
        AnimationSet animationSet = new AnimationSet(context, null);
        // fillAfter keeps the content off-screen at the end offset until the delayed dismiss
        // removes the window.
        animationSet.setFillAfter(true);
        TranslateAnimation outAnimation = new TranslateAnimation(0, 0, 0, needBottomAlignEdges);
        outAnimation.setDuration(500);
        animationSet.addAnimation(outAnimation);
        return animationSet;

    }

    /**
     * 关闭文件夹选择
     */
    private void dismissFolderPopup() {
        //正在关闭时直接返回
        if (dismissing) {
            // Extra taps during the 500 ms slide-out return here, so the slide-out and delayed
            // dismiss run only once.
            return;
        }
        dismissing = true;
        int tempHeight = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - measureViewHeight(bottomSelectorLayout);
        Log.d(TAG, "dismissPopupWindow tempHeight = " + tempHeight);
        if (folderPopupWindow != null && folderPopupWindow.isShowing()) {
            Animation outAnimation = createOutAnimation(context, tempHeight);
            Log.d(TAG, "outAnimation Start");
            folderPopupWindow.getContentView().startAnimation(outAnimation);
            // The 500 ms delay matches the out-animation's duration, so the window is dismissed
            // only after the slide-out has finished.
            folderPopupWindow.getContentView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onAnimationEnd");
                    if (maskLayout != null) {
                        maskLayout.setVisibility(View.GONE);
                    }
                    if (folderPopupWindow != null && folderPopupWindow.isShowing()) {
                        folderPopupWindow.dismiss();
                    }
                    if (rootContainer != null) {
                        rootContainer.setClickable(false);
                    }
                    // The flag is cleared in both branches; if it were left set, no later call
                    // could close the popup.
                    dismissing = false;
                }
            }, 500);
        } else {
            Log.d(TAG, "mPopupWindow is null nor mPopupWindow is not showing");
            // Nothing to animate, so the flag is released right away for the next call.
            dismissing = false;
        }
    }


    /**
     * 退出页面
     */
    private void exitActivity() {
        // Ends the activity without returning a result.
        finish();
    }

    @Override
    public void onFoldersLoaded(List<PhotoFolder> folders) {
        this.folders = folders;
        // The manager gets the same list, which the popup's click handler later reads through
        // getFolders().
        photoManager.setFolders(folders);
        int count = 0;
        if (folders.size() == 0) {
            // The cast picks the ArrayList overload of setItems for a null argument, leaving the
            // grid empty.
            imageAdapter.setItems((ArrayList<ImageInfo>) null);
        } else {
            // selectedFolderIndex is a static field, so it is shared across instances and starts
            // at 0. It must be below folders.size(), or get throws IndexOutOfBoundsException.
            imageAdapter.setItems(folders.get(selectedFolderIndex).images);
            count = folders.get(selectedFolderIndex).images.size();
        }
        // The "user_all_images" resource is a format string filled with the count; an empty folder
        // list shows 0.
        folderTextView.setText(String.format(DeviceViewHelper.getString(context, "user_all_images"), count));
        // Only after this call do grid taps reach onPhotoItemClick.
        imageAdapter.setOnItemClickListener(this);
        imageGridView.setAdapter(imageAdapter);
    }

    @Override
    public void onPhotoItemClick(View itemView, ImageInfo item, int position) {
        Log.d(TAG, "onPhotoItemClick: " + needCrop + ", " + item + ", " + position
                + " mNeedOrigin = " + needOrigin);
        // Cropping leaves the activity open; onActivityResult finishes it when the crop result
        // returns.
        if (needCrop) {
            cropImage(item, this);
        } else {
            if (needOrigin) {
                // Both branches fill slot 0. The origin branch passes the selected path on, while
                // the other has CustomImageUtil load the selected image.
                photoManager.selectImage(0, item, true);
                CustomImageUtil.getInstance().dispatchSelectedPath();
                finish();
            } else {
                photoManager.selectImage(0, item, true);
                CustomImageUtil.getInstance().loadSelectedImage(true);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
        // Other request and result pairs, such as a cancelled crop, match no branch and leave the
        // page open.
        if (requestCode == TAKE_PHOTO_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            //有可能没有给权限，或者back
            Log.d(TAG, "有可能没有给权限，或者back");
            return;
        } else if (requestCode == TAKE_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            //把拍摄的照片，通知其他图片选择器
            ImageSelectorManager.notifyGallery(context, photoManager.getCameraFile());
            //把拍摄的照片添加进ImageAdapter
            ImageInfo item = new ImageInfo();
            item.path = photoManager.getCameraFile().getAbsolutePath();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth and
            // outHeight. If the file cannot be decoded, they stay -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);

            item.width = options.outWidth;
            item.height = options.outHeight;
            // Camera results follow the same priority as grid picks: crop first, then origin, then
            // loaded image.
            if (needCrop) {
                cropImage(item, this);
            } else if (needOrigin) {
                photoManager.selectImage(0, item, true);
                CustomImageUtil.getInstance().dispatchSelectedPath();
                finish();
            } else {
                photoManager.selectImage(0, item, true);
                CustomImageUtil.getInstance().loadSelectedImage(true);
                finish();
            }
        } else if (requestCode == CROP_RESULT && resultCode == Activity.RESULT_OK) {
            Uri croppedUri = Crop.getOutput(data);
            Log.d(TAG, "onActivityResult: " + croppedUri);
            // The crop output URI is a file URI built in cropImage, so its path gives the saved
            // file.
            File croppedFile = new File(croppedUri.getPath());
            Log.d(TAG, "onActivityResult: " + croppedFile.exists());
            ImageInfo item = new ImageInfo();
            croppedPath = croppedFile.getAbsolutePath();
            item.path = croppedPath;
            item.uri = croppedUri;
            // Cropped images always take the loaded-image route, whatever needOrigin is.
            photoManager.selectImage(0, item, true);
            CustomImageUtil.getInstance().loadSelectedImage(true);
            finish();
        }
    }

    /**
     * 裁剪图片
     *
     * @param item 被裁剪的图片
     */
    private void cropImage(ImageInfo item, Activity activity) {
        // A content URI on the item is preferred; otherwise a file URI is built from its path.
        Uri sourceUri = null;
        if (item.uri != null) {
            sourceUri = item.uri;
        } else {
            sourceUri = Uri.fromFile(new File(item.path));
        }
        // The millisecond timestamp gives each crop a separate output file in the cache directory,
        // for example a path ending in 1700000000000.jpg.
        Uri outUri = Uri.fromFile(new File(CustomImageUtil.getCachePath(activity) + "/" + System.currentTimeMillis() + ".jpg"));
        // asSquare fixes a 1:1 aspect ratio. start(this) starts the crop for a result, and 6709,
        // the CROP_RESULT value, is the request code the Crop library uses by default, so the
        // result comes back to onActivityResult.
        Crop.of(sourceUri, outUri).asSquare().start(this);
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same route as the back icon.
        handleBack();
    }

    private void handleBack() {
        // Back closes an open folder popup first, and only leaves the page when none is showing.
        if (folderPopupWindow != null && folderPopupWindow.isShowing()) {
            dismissFolderPopup();
        } else {
            exitActivity();
        }
    }

    /**
     * Sets the listener that receives later camera permission results, replacing any earlier one.
     */
    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }
}
