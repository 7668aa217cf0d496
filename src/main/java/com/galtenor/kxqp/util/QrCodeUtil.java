package com.galtenor.kxqp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {

    /**
     * Returns true only when the JPEG was written; a null or empty url, an encode error or a file
     * error all give false. Synchronized so that concurrent calls run one at a time.
     */
    public synchronized static boolean generateQrCode(String url, int width, int height, Bitmap backgroundBitmap, int offsetWidth, int offsetHeight, Bitmap logoBitmap, String outputPath) {
        // 判断URL合法性
        try {
            if (url == null || "".equals(url)) {
                return false;
            }

            // 二维码的图片格式
            // 通过一组定义好的格式，对各种字符（数字和字母），进行二维化编码
            // 二维码的颜色可以为彩色，为了方便解码，默认为黑色。
            Map<EncodeHintType, Object> hst = new HashMap<>();

            // 设置字符编码
            // 注意，一般解码二维码时，默认指定的字符编码为"utf-8"，如果在这里设置EnCoding <> "utf-8"，在解码时需要设定解码字符为EnCoding。
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // 设置纠错水平
            // L= ~7%,M= ~15%,Q= ~25%,H= ~30%
            // 纠错水平越高，图片就会越复杂，解码速度也就越慢
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            // 设置边空距离
            hst.put(EncodeHintType.MARGIN, 0);

            // 生成二维码，接收的参数有，二维码的内容，二维码的编码格式，二维码图片的宽度和高度
            BitMatrix mtx = new QRCodeWriter()
                    .encode(url, BarcodeFormat.QR_CODE, width, height, hst);

            // One ARGB pixel per cell, row-major; for example 300x300 gives 90000 ints, and
            // x=5,y=2 lands at 2*300+5=605.
            int[] pixels = new int[width * height];
            // 循环
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (mtx.get(x, y)) {// 从二维码矩阵中获取黑色点的数据，然后填充到数组中
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // 使用pixels数组中的颜色数据填充bitmap

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            //二维码中添加图片
            Bitmap overlay = bitmap;
            // The logo goes onto the code first, and then the combined image is placed on the
            // background, so the logo moves with the code.
            if (logoBitmap != null) {
                overlay = overlayCentered(overlay, logoBitmap);
            }
            if (backgroundBitmap != null) {
                overlay = overlayWithOffset(backgroundBitmap, overlay, offsetWidth, offsetHeight);
            }

            //二维码保存到本地
            FileOutputStream outputStream = new FileOutputStream(outputPath);
            // Quality 100 for JPEG; overlay is null when a helper failed, and the stream is still
            // closed.
            boolean ok = overlay != null && overlay.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 二维码绘制图片中间
     *
     * @param bitmap1 二维码图片
     * @param bitmap2 水印二维码中间位置的资源图片
     * @return 绘制后的图片
     */
    private static Bitmap overlayCentered(Bitmap bitmap1, Bitmap bitmap2) {
        if (bitmap1 == null) return null;
        if (bitmap2 == null) return bitmap1;

        int width = bitmap1.getWidth();
        int height = bitmap1.getHeight();

        int width2 = bitmap2.getWidth();
        int height2 = bitmap2.getHeight();

        if (width == 0 || height == 0) {
            return null;
        }
        if (width2 == 0 || height2 == 0) {
            return bitmap1;
        }
        // 资源图片与原图片宽度比例
        float scaleWidth = width * 1.0f / 5 / width2;
        Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas cv = new Canvas(newb);
            // 在空白区域位置，显示以bit为原图的图像
            cv.drawBitmap(bitmap1, 0, 0, null);

            // Scaling about the centre keeps the logo drawn at the unscaled centred position still
            // centred after scaling.
            cv.scale(scaleWidth, scaleWidth, width / 2, height / 2);

            // 在中心位置绘制缩放后的资源图片
            cv.drawBitmap(bitmap2, (width - width2) / 2, (height - height2) / 2, null);
            cv.save();
            cv.restore();
            return newb;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }

    /**
     * 在底图上合并图片
     *
     * @param bbBitmap  底图
     * @param qrBitmap  二维码图片
     * @param percentX X方向位置百分比
     * @param percentY Y方向位置百分比
     */
    private static Bitmap overlayWithOffset(Bitmap bbBitmap, Bitmap qrBitmap, int percentX, int percentY) {
        if (qrBitmap == null) return null;
        if (bbBitmap == null) return qrBitmap;

        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();

        int bbWidth = bbBitmap.getWidth();
        int bbHeight = bbBitmap.getHeight();

        if (qrWidth == 0 || qrHeight == 0) {
            return null;
        }
        if (bbWidth == 0 || bbHeight == 0) {
            return qrBitmap;
        }

        Bitmap newb = Bitmap.createBitmap(bbWidth, bbHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas cv = new Canvas(newb);
            // 绘制底图
            cv.drawBitmap(bbBitmap, 0, 0, null);

            // 按百分比位置绘制二维码
            cv.drawBitmap(qrBitmap, (bbWidth - qrWidth) * percentX/100, (bbHeight - qrHeight) * percentY/100, null);
            cv.save();
            cv.restore();
            return newb;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }
}
