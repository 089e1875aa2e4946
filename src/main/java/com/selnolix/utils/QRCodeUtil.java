/*
 * Renders a text string as a QR code bitmap with ZXing. The short overload fills in UTF-8,
 * error-correction level H, a margin of 2 and black-on-white colours, then delegates to the full
 * overload. The full overload builds encoding hints, encodes the text to a bit matrix and copies
 * it into an ARGB_8888 bitmap pixel by pixel. Null is returned for empty text, for a negative size
 * or when encoding fails.
 */
package com.selnolix.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRCodeUtil {


    /**
     * 生成二维码图片  默认黑色二维码  白底
     *
     * @param str    字符串
     * @param width  宽度
     * @param height 高度
     * @return bitmap对象
     */
    public static @Nullable Bitmap createQRCodeBitmap(String str, int width, int height) {
        return createQRCodeBitmap(str, width, height, "UTF-8", "H", "2", Color.BLACK, Color.WHITE);
    }

    /**
     * 生成二维码图片
     *
     * @param str             字符串
     * @param width           宽度
     * @param height          高度
     * @param character_set   编码方式
     * @param error_collect   容错率（L 7%, M 15%, Q 25%, H 30%）
     * @param padding         空白边距（二维码与边框的空白区域）
     * @param color_black     黑色画笔颜色（二维码颜色）
     * @param color_white     白色画笔颜色（背景颜色）
     * @return bitmap对象
     */
    public static @Nullable Bitmap createQRCodeBitmap(String str, int width, int height, @Nullable String character_set, @Nullable String error_collect, @Nullable String padding, @ColorInt int color_black, @ColorInt int color_white) {
        //  字符串内容判空
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        //  宽和高>=0
        if(width >= 0 && height >= 0){
            try {
                //  1.设置二维码相关配置
                Hashtable<EncodeHintType, String> hst = new Hashtable<>();
                //  设置字符编码
                if(!TextUtils.isEmpty(character_set)) {
                    // Each hint is added only when its argument is non-empty, so passing null or
                    // "" leaves that setting at ZXing's default; the values are strings, and the
                    // encoder reads them through their string form.
                    hst.put(EncodeHintType.CHARACTER_SET, character_set);
                }
                //  设置容错率
                if(!TextUtils.isEmpty(error_collect)) {
                    hst.put(EncodeHintType.ERROR_CORRECTION, error_collect);
                }
                //  设置空白边距的宽度
                if(!TextUtils.isEmpty(padding)) {
                    hst.put(EncodeHintType.MARGIN, padding);
                }
                //  2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象
                BitMatrix bm = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hst);

                //  3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值
                int[] pixels = new int[width * height];
                // Pixels are stored row by row, so module (x, y) lands at index y * width + x;
                // with a width of 300, the point (5, 2) goes to index 605.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        //  bm.get(x,y)方法返回true是黑色色块，false是白色色块
                        if (bm.get(x, y)) {
                            //  黑色色块像素设置
                            pixels[y * width + x] = color_black;
                        } else {
                            //  白色色块像素设置
                            pixels[y * width + x] = color_white;
                        }
                    }
                }
                //  4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Offset 0 and stride width match the row-major layout filled above.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return bitmap;
            } catch (WriterException e) {
                // An encoding failure is only logged; control then falls through to the final
                // return of null.
                e.printStackTrace();
            }
        }
        return null;
    }

}
