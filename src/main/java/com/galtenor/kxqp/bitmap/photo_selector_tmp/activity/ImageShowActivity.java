/*
 * Shows image folders from a FolderLoader in a grid, lets the user switch folders from a slide-up
 * pop-up, and sends a tapped or newly taken photo to the system crop screen. onCreate wires the
 * views and starts the loader. Its callback, onFoldersLoaded, fills the grid adapter and stores
 * the folder list that the pop-up later uses. Clicks are routed by each view's numeric tag. A grid
 * tap or a camera result (request 1001) leads to startCrop, which records the output path in
 * photoPath; the crop result (request 1006) hands that path to the PhotoPicker and finishes.
 */
package com.galtenor.kxqp.bitmap.photo_selector_tmp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

import androidx.fragment.app.FragmentActivity;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.adapter.AlbumAdapter;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.adapter.FolderAdapter;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.model.ImageFolder;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.model.ImageItem;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.picker.FolderLoader;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.picker.PhotoPicker;
import com.galtenor.kxqp.bitmap.photo_selector_tmp.util.PhotoUtils;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageShowActivity extends FragmentActivity implements View.OnClickListener,
        AlbumAdapter.OnImageClickListener, FolderLoader.FolderLoadCallback {
    /**
     * Index into the loaded folder list of the folder onFoldersLoaded shows first. It is static,
     * so every instance shares it; this class only reads it.
     */
    public static int selectedFolder = 0;

    private Context context;
    private AlbumAdapter albumAdapter;
    private ImageView backButton;
    private GridView gridView;
    private TextView folderText;
    private RelativeLayout contentLayout, bottomBar;

    private PhotoPicker picker;
    private PopupWindow folderPopup;

    private List<ImageFolder> folders;
    private FrameLayout dimLayer;
    private String photoPath;
    private View rootView;
    /**
     * Stops dismissFolderPopup from running again while its 500 ms hide animation plays. The
     * delayed task resets it, or it is reset at once when no pop-up is showing.
     */
    private boolean isDismissing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.context = this;

        // The layout is looked up by name; if that yields null, no views, picker or loader are set
        // up and the screen stays empty.
        rootView = DeviceViewHelper.inflateLayout(context, "activity_image_show");

        if(rootView != null){
            setContentView(rootView);
            initViews();
            picker = PhotoPicker.getInstance();
            picker.init();
            // The adapter starts with an empty image list, showing only its camera cell, until
            // folders arrive.
            albumAdapter = new AlbumAdapter(this, null);
            // This activity is passed as the FolderLoadCallback, so the loaded folders come back
            // through onFoldersLoaded below.
            new FolderLoader(this, null, this);
        }
    }

    /**
     * Each clickable view is fetched with a numeric tag from 0 to 4, which onClick switches on.
     * The grid is found directly and gets no tag or listener.
     */
    private void initViews() {
        FindViewUtil findViewUtil = FindViewUtil.getInstance(context);
        backButton = (ImageView) findViewUtil.findViewByIdWithTag(rootView, R.id.iv_back, 0);

        backButton.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gv_image_show);


        folderText = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.tv_folder_select, 1);
        folderText.setOnClickListener(this);

        contentLayout = (RelativeLayout) findViewUtil.findViewByIdWithTag(rootView, R.id.activity_image_show, 2);
        contentLayout.setOnClickListener(this);

        bottomBar = (RelativeLayout) findViewUtil.findViewByIdWithTag(rootView, R.id.rl_bottom_selector, 3);
        bottomBar.setOnClickListener(this);

        dimLayer = (FrameLayout) findViewUtil.findViewByIdWithTag(rootView, R.id.fl_bg, 4);

        dimLayer.setOnClickListener(this);
    }

    /**
     * Tag 0 (back button) closes the pop-up or leaves the screen, tag 1 (folder label) opens the
     * pop-up, and tags 2–4 (content, bottom bar, dim layer) close it. Every view given this
     * listener must carry an integer tag, since getTag() and parseInt run unchecked.
     */
    @Override
    public void onClick(View v) {
        // the tags are assigned in initViews
        int tag = Integer.parseInt(v.getTag().toString());
        switch (tag){
            case 0: {
                handleBack();
                break;
            }
            case 1: {
                showFolderPopup();
                break;
            }
            case 2:
            case 3:
            case 4:
                dismissFolderPopup();
                break;

            default: break;
        }
    }

    /**
     * Returns at once if the pop-up is already open. The empty check only catches a loaded but
     * empty list; while folders is still null the pop-up opens with zero rows, because
     * FolderAdapter counts a null list as empty.
     */
    private void showFolderPopup() {

        if(folderPopup != null && folderPopup.isShowing()){

            return;
        }

        if(contentLayout != null){

            // Making the content clickable lets a tap on it reach onClick and close the pop-up;
            // dismissFolderPopup sets it back to unclickable.
            contentLayout.setClickable(true);
        }
        //判断是否有图片 没有图片则提示
        if(folders != null && folders.size() == 0){

            String showStr = DeviceViewHelper.getStringByName(context, "no_image_photos");
            if(!TextUtils.isEmpty(showStr)){

                ToastUtil.showToast(context, showStr);
            }

            return;
        }

        if(dimLayer != null){
            dimLayer.setVisibility(View.VISIBLE);
        }
        // The pop-up layout and its list view are looked up by name at run time, not through R
        // constants.
        int layoutId = context.getResources().getIdentifier("window_image_folder_ly", "layout", context.getPackageName());
        View popView = LayoutInflater.from(context).inflate(layoutId, null, false);
        ListView folderList = (ListView) popView.findViewById(DeviceViewHelper.getIdByName(context,  "lv_image_folder"));
        FolderAdapter folderAdapter = new FolderAdapter(this, folders);
        folderList.setAdapter(folderAdapter);

        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Integer division runs first: a 1920-pixel screen gives 1920/3*2 = 1280 pixels of pop-up
        // height.
        int popHeight = screenHeight/3 * 2;
        // The constructor's true makes the window focusable, and setFocusable(false) below turns
        // that off again. With outside touches also ignored, the pop-up closes only through the
        // dim layer, bottom bar, content or back handlers.
        folderPopup = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, popHeight, true);
        folderPopup.setBackgroundDrawable(new BitmapDrawable());
        folderPopup.setOutsideTouchable(false);
        folderPopup.setFocusable(false);
        folderPopup.showAsDropDown(bottomBar);
        // Choosing a folder sets the label to its name and image count, for example "Photos (12)".
        // It then swaps the grid's images and closes the pop-up. The label reads
        // picker.getFolders() while the grid reads folders.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderText.setText(picker.getFolders().get(position).name + " ("+picker.getFolders().get(position).images.size()+")");
                albumAdapter.setImages(folders.get(position).images);
                if(folderPopup != null && folderPopup.isShowing()){

                    dismissFolderPopup();
                }
            }
        });

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int h_screen = windowManager.getDefaultDisplay().getHeight();

        // Start offset of the slide-in is the display height minus the bottom bar's unconstrained
        // height. For example, a 1920-pixel display and a 144-pixel bar give 1776.
        int initHeight = h_screen - measureHeight(bottomBar);
        Log.d("ImageShowActivity", "tempHeight = " + initHeight);
        Animation inAnimation = createShowAnimation(context, initHeight);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d("ImageShowActivity", "inAnimation start");

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d("ImageShowActivity", "inAnimation end");

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The content view slides up from that offset to its own place over 500 ms.
        folderPopup.getContentView().setAnimation(inAnimation);
        inAnimation.start();

    }

    /**
     * Plays the reverse slide. After 500 ms it hides the dim layer, dismisses the pop-up, makes
     * the content unclickable again and clears isDismissing. Calls made during that wait return at
     * once, so a double tap schedules only one dismissal.
     */
    private void dismissFolderPopup() {
        if(isDismissing){
            return;
        }
        isDismissing = true;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int h_screen = windowManager.getDefaultDisplay().getHeight();

        int tempHeight = h_screen - measureHeight(bottomBar);
        Log.d("ImageShowActivity", "dismissPopupWindow tempHeight = " + tempHeight);

        if(folderPopup != null && folderPopup.isShowing()){
            final Animation outAnimation = createHideAnimation(context, tempHeight);
            Log.d("ImageShowActivity", "outAnimation Start");

            folderPopup.getContentView().startAnimation(outAnimation);
            // The 500 ms delay equals the duration set in createHideAnimation; changing one
            // without the other would cut the slide short or leave the window lingering after it.
            folderPopup.getContentView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("ImageShowActivity", "onAnimationEnd");

                    if(dimLayer != null){
                        dimLayer.setVisibility(View.GONE);
                    }

                    // The pop-up is checked again because it may already have closed during the
                    // delay.
                    if(folderPopup != null && folderPopup.isShowing()){

                        folderPopup.dismiss();
                    }

                    if (contentLayout != null){

                        contentLayout.setClickable(false);
                    }
                    isDismissing = false;
                }
            },500);

        }else{
            // With nothing to hide, the flag is cleared straight away so later calls are not
            // blocked.
            Log.d("ImageShowActivity", "mPopupWindow is null nor mPopupWindow is not showing");
            isDismissing = false;
        }
    }

    /**
     * UNSPECIFIED specs yield the height the view asks for with no parent limit, not its laid-out
     * height.
     */
    private int measureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height =  view.getMeasuredHeight();
        return height;
    }

    /**
     * The Y offset runs from tempHeight down to 0 over 500 ms, so the view rises from below into
     * place. Fill-after keeps the final position once the set ends.
     */
    private Animation createShowAnimation(Context context, int tempHeight){
        AnimationSet animationSet = new AnimationSet(context, null);

        animationSet.setFillAfter(true);

        //自定义动画
        Animation customAnimation = new TranslateAnimation(0, 0, tempHeight, 0);
        customAnimation.setDuration(500);
        animationSet.addAnimation(customAnimation);

        return animationSet;
    }

    /**
     * Mirror of createShowAnimation: the view moves from its place down by tempHeight. Fill-after
     * holds it there until the delayed dismiss removes the window.
     */
    private Animation createHideAnimation(Context context, int tempHeight) {
        AnimationSet animationSet = new AnimationSet(context, null);
        animationSet.setFillAfter(true);

        //自定义动画
        Animation customAnimation = new TranslateAnimation(0, 0, 0, tempHeight);
        customAnimation.setDuration(500);
        animationSet.addAnimation(customAnimation);

        return animationSet;
    }

    /**
     * overridePendingTransition must come right after finish to take effect. The exit animation is
     * found by name; if it is missing, getIdentifier gives 0 and neither side animates.
     */
    private void finishWithAnimation() {
        finish();
        Resources res = getResources();
        int animId = res.getIdentifier("slide_right_out", "anim", getPackageName());
        overridePendingTransition(0, animId);
    }

    /**
     * Keeps the folders for the pop-up and passes them to the picker. It then shows the images of
     * folder selectedFolder and writes the image count into a format string fetched by name. An
     * empty list leaves only the camera cell and a count of 0. The adapter is attached only here,
     * so the grid stays blank until loading finishes.
     */
    @Override public void onFoldersLoaded(List<ImageFolder> folders) {
        this.folders = folders;
        picker.setFolders(folders);
        int count = 0;
        if(folders.size() == 0){
            albumAdapter.setImages((ArrayList<ImageItem>)null);
        }else{
            albumAdapter.setImages(folders.get(ImageShowActivity.selectedFolder).images);
            count = folders.get(ImageShowActivity.selectedFolder).images.size();
        }
        String showText =  DeviceViewHelper.getStringByName(context, "user_all_images");
        showText = String.format(showText, count);
        folderText.setText(showText);
        albumAdapter.setOnImageClickListener(this);

        gridView.setAdapter(albumAdapter);
    }

    /**
     * Every grid image tap goes straight to cropping; view and position are not used.
     */
    @Override public void onImageClick(View view, ImageItem item, int position) {
        this.startCrop(item.path, this);

    }

    /**
     * Request 1001 is the camera opened by the grid's first cell. The picker's camera file is
     * cropped next. inJustDecodeBounds fills outWidth and outHeight without decoding pixels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1001 && resultCode == RESULT_OK){
            File file = picker.getCameraFile();
            PhotoPicker.scanMediaFile(context, file);
            ImageItem item = new ImageItem();
            item.path = picker.getCameraFile().getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);
            item.width = options.outWidth;
            item.height = options.outHeight;

            startCrop(item.path, (Activity) context);
        }else if(requestCode == 1006 && resultCode == RESULT_OK){

            ImageItem item = new ImageItem();
            item.path = photoPath;
            picker.addImage(0, item,  true);

            PhotoUtils.getInstance().clear();

            finish();
        }

    }

    /**
     * Names the output file after the current time in milliseconds plus ".jpg" in the crop
     * directory and stores its path in photoPath for onActivityResult. The result is delivered to
     * the activity passed in; both callers here pass this activity.
     */
    public void startCrop(String path, Activity activity) {
        File cropFile = new File(PhotoUtils.getCropDir(activity) + "/" + System.currentTimeMillis() + ".jpg");
        photoPath = cropFile.getAbsolutePath();
        // Asks the system crop action for a 1:1 frame scaled to 400×400 pixels. The JPEG is
        // written to cropFile rather than returned in the result data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri uri = PhotoUtils.getUri(new File(path), activity);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);// 输出图片大小
        intent.putExtra("outputY", 400);

        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);//返回值

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));// 裁剪后输出图片的地址
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        //是否去除人脸检测
        intent.putExtra("noFaceDetection", true);

        activity.startActivityForResult(intent, 1006);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back, from the key or the on-screen button, first closes an open pop-up and only finishes
     * when none is showing.
     */
    private void handleBack() {

        boolean popShowing = folderPopup != null && folderPopup.isShowing();
        if(popShowing){
            dismissFolderPopup();
        }else{
            finishWithAnimation();
        }
    }
}
