/*
 * Decides whether colours or images are dark from their average luminance, detects WebP files and
 * converts them to PNG, and draws text or logo watermarks onto images. Uploaded JPEG or PNG files
 * go through compressAndPressTextImage, which reads the wiki storage settings, can re-encode at a
 * lower quality, and then calls pressTextImage. pressTextImage gets its logo from
 * downloadPressImage, which keeps the last downloaded logo and its URL in two static fields under
 * a class-wide lock. The other press methods take their settings as arguments and draw straight
 * onto the image they are given, changing it in place.
 */
package com.telrevel.doc.util;

import cn.hutool.core.img.FontUtil;
import cn.hutool.core.img.GraphicsUtil;
import cn.hutool.core.img.ImgUtil;
import cn.hutool.core.io.FastByteArrayOutputStream;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.luciad.imageio.webp.WebPReadParam;
import com.telrevel.doc.app.config.WikiStorageProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.storage.InMemoryMultipartFile;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class ImageHelper {
    private static Logger logger = LoggerFactory.getLogger(ImageHelper.class);

    /**
     * URL of the logo held in pagePressImg. Both fields are read and written only inside the
     * synchronized downloadPressImage, so they always form a matching pair.
     */
    private static String pagePressImgUrl = null;
    private static BufferedImage pagePressImg = null;

    /**
     * 判断数组中的颜色是否暗色
     */
    public static boolean isDark(String... rgb) {
        // Passing no colours counts as not dark, and this check also keeps the average below from
        // dividing by zero.
        if (ArrayUtil.isEmpty(rgb)) {
            return false;
        }
        int i = 0;
        long sum = 0;
        for (String s : rgb) {
            // Each entry must be a 3- or 6-digit hex colour, with an optional '#'. A bad entry
            // throws NumberFormatException, and this overload does not catch it.
            int luminance = getColorLuminance(hexToInt(s));
            sum = sum + luminance;
            i++;
        }
        // Integer average of the per-colour luminance. For example, "#FFFFFF" (255) and "#333"
        // (51) average to 153, which is not below 150, so the pair is not dark.
        int avgLuminance = (int) (sum / i);
        return avgLuminance < 150;
    }

    /**
     * 判断颜色是否暗色
     */
    public static boolean isDark(String data) {
        // A single String argument calls this overload, not the varargs one. A value accepted by
        // isStartHttp is treated as an image URL and anything else as a hex colour. Any failure,
        // such as a timeout, an undecodable image or bad hex, returns false.
        try {
            if (ProtectedContentUtils.isStartHttp(data)) {
                // The whole response body is read by bodyBytes and decoded into an image, with a
                // 10-second request timeout.
                HttpResponse response = HttpRequest.get(data).timeout(10000).executeAsync();
                return isDark(ImgUtil.toImage(response.bodyBytes()));
            }
            int luminance = getColorLuminance(hexToInt(data));
            return luminance < 150;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断图片是否暗色
     */
    public static boolean isDark(File file) {
        try {
            // An unreadable file or undecodable data returns false instead of throwing, the same
            // as in the byte[] overload below.
            return isDark(ImgUtil.read(file));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断图片是否暗色
     */
    public static boolean isDark(byte[] bytes) {
        try {
            return isDark(ImgUtil.toImage(bytes));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 按所有像素的平均亮度判断图片是否暗色
     */
    public static boolean isDark(BufferedImage bi) {
        long sum = 0;
        int i = 0;
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                // getRGB returns a packed ARGB value. getColorLuminance drops the alpha byte, so
                // fully transparent pixels still count by their RGB values.
                int pixel = bi.getRGB(x, y);
                int luminance = getColorLuminance(pixel);
                sum = sum + luminance;
                i++;
            }
        }
        int avgDensity = (int) (sum / i);
        // 小于150为暗色
        return avgDensity < 150;
    }

    /**
     * Takes a packed 0xRRGGBB int, or an int with alpha above it, and returns 0 to 255. Bits above
     * the red byte are ignored. For 0x336699: 51*0.299 + 102*0.587 + 153*0.114 = 92.565, which
     * truncates to 92.
     */
    private static int getColorLuminance(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // (red * 0.299 + green * 0.587 + blue * 0.114) 常用在图形学中的计算公式
        return (int) (red * 0.299 + green * 0.587 + blue * 0.114);
    }

    public static int hexToInt(String hexColor) {
        // Every '#' is removed, not only a leading one.
        String originRgbContent = hexColor.replace("#", "");
        // Three-digit shorthand doubles each digit, so "#abc" becomes "aabbcc", which parses as
        // 0xAABBCC.
        if (originRgbContent.length() == 3) {
            originRgbContent = String.format("%c%c%c%c%c%c",
                    originRgbContent.charAt(0), originRgbContent.charAt(0),
                    originRgbContent.charAt(1), originRgbContent.charAt(1),
                    originRgbContent.charAt(2), originRgbContent.charAt(2)
            );
        }
        // Eight-digit values above 7FFFFFFF are out of int range, so parseInt throws for them.
        return Integer.parseInt(originRgbContent, 16);
    }

    public static boolean isWebPFile(File file) {
        try {
            // Missing paths and directories count as not WebP.
            if (!file.exists() || !file.isFile()) {
                return false;
            }
            try (FileInputStream stream = new FileInputStream(file)) {
                byte[] header = new byte[12];
                // If a single read returns fewer than 12 bytes, for example because the file is
                // shorter, the file counts as not WebP.
                if (stream.read(header, 0, 12) != 12) {
                    return false;
                }
                String riffMarker = new String(header, 0, 4, StandardCharsets.US_ASCII);
                String webpMarker = new String(header, 8, 4, StandardCharsets.US_ASCII);
                // A WebP file starts with the ASCII tag RIFF at bytes 0 to 3 and WEBP at bytes 8
                // to 11. Bytes 4 to 7 hold a size and are not checked.
                return "RIFF".equals(riffMarker) && "WEBP".equals(webpMarker);
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void webpToPng(File srcFile, File newFile) {
        FileImageInputStream input = null;
        try {
            input = new FileImageInputStream(srcFile);
            // Uses the first ImageIO reader registered for image/webp. If none is registered,
            // next() throws NoSuchElementException.
            ImageReader reader = ImageIO.getImageReadersByMIMEType("image/webp").next();
            WebPReadParam readParam = new WebPReadParam();
            readParam.setBypassFiltering(true);
            reader.setInput(input);
            //原图像
            ImageIO.write(reader.read(0, readParam), "png", newFile);
        } catch (Exception e) {
            // Every failure is logged and swallowed, so callers cannot tell from this method
            // whether newFile was written.
            logger.error("webp转png失败", e);
        } finally {
            // The input stream is closed on both the success and the failure path.
            IoUtil.close(input);
        }
    }

    /**
     * 优化压缩图片，并添加图片水印
     */
    public static MultipartFile compressAndPressTextImage(MultipartFile sourceImageFile) {
        WikiStorageProperties wikiStorage = SystemConfigHolder.getWikiStorage();
        // With both features off, the upload is passed through untouched.
        if (!wikiStorage.isImageCompressEnable() && !wikiStorage.isImageWatermarkEnable()) {
            return sourceImageFile;
        }

        String imgSuffix = FileNameUtil.extName(sourceImageFile.getOriginalFilename());
        // The extension match is case-sensitive, so "photo.JPG" or a GIF is returned unchanged.
        if (!StringUtils.equalsAny(imgSuffix, "jpg", "jpeg", "png")) {
            return sourceImageFile;
        }

        // Declared outside the try so the catch can tell a failed read (still null or empty) from
        // a later failure (original bytes available).
        byte[] oldBytes = null;
        try {
            oldBytes = sourceImageFile.getBytes();
            byte[] newBytes = oldBytes;
            if (wikiStorage.isImageCompressEnable()) {
                //图片质量
                float quality = Math.min(Math.max(wikiStorage.getImageCompressQuality(), 1), 100) / 100F;
                BufferedImage sourceImage = ImgUtil.toImage(oldBytes);
                FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
                ImgUtil.write(sourceImage, imgSuffix, ImgUtil.getImageOutputStream(fos), quality);
                newBytes = fos.toByteArray();
                // If re-encoding made the file larger, the original bytes are kept.
                if(newBytes.length > oldBytes.length){
                    newBytes = oldBytes;
                }
            }
            if (wikiStorage.isImageWatermarkEnable()) {
                // Decodes whichever bytes were kept, draws the watermark in place, and re-encodes
                // with ImgUtil.toBytes, which does not get the quality setting.
                BufferedImage sourceImage = ImgUtil.toImage(newBytes);
                //添加水印
                ImageHelper.pressTextImage(sourceImage);
                newBytes = ImgUtil.toBytes(sourceImage, imgSuffix);
            }
            return new InMemoryMultipartFile(sourceImageFile.getOriginalFilename(), newBytes);
        } catch (Exception e) {
            // A failure after reading, including a failed logo download thrown by
            // downloadPressImage, falls back to the unmodified bytes. Only a failed read raises an
            // error.
            if (ArrayUtil.isEmpty(oldBytes)) {
                throw new RuntimeException("图片文件读取失败");
            }
            return new InMemoryMultipartFile(sourceImageFile.getOriginalFilename(), oldBytes);
        }
    }

    /**
     * 添加水印图片
     */
    public static void pressTextImage(BufferedImage sourceImage) {
        WikiStorageProperties wikiStorage = SystemConfigHolder.getWikiStorage();
        String imageWatermarkLogoType = wikiStorage.getImageWatermarkLogoType();
        String imageWatermarkText = wikiStorage.getImageWatermarkText();
        // Throws when the logo download does not succeed. The exception goes up to the caller.
        BufferedImage logoImage = downloadPressImage(wikiStorage.getImageWatermarkLogo());
        // Nothing to draw when the text is blank and there is no logo.
        if (!StringUtils.isNotBlank(imageWatermarkText) && logoImage == null) {
            return;
        }

        // 水印文字大小，区间 12~50
        float textFontSize = Math.min(Math.max(wikiStorage.getImageWatermarkTextSize(), 12), 50);
        // 水印图片、文字间距离，区间 50~500
        int graphicSpace = Math.min(Math.max(wikiStorage.getImageWatermarkInterval(), 50), 500);
        // 水印透明度，区间 1%~99%
        float alpha = Math.min(Math.max(wikiStorage.getImageWatermarkAlpha(), 1), 99) / 100F;
        // 水印角度，区间-180 ~ 180
        int degree = Math.min(Math.max(wikiStorage.getImageWatermarkRotate(), -180), 180);
        // 水印图片高度，区间 10~100
        int logoHeight = Math.min(Math.max(wikiStorage.getImageWatermarkLogoHeight(), 10), 100);

        Font font = FontLoader.getPuHuiFont().deriveFont(textFontSize);
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();

        Graphics2D g = sourceImage.createGraphics();
        g.setColor(Color.BLACK);//水印颜色
        g.setFont(font);//水印字体
        // 抗锯齿
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // SRC_ATOP draws only where the destination already has coverage, blended at alpha. Fully
        // transparent areas of a PNG therefore stay transparent.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));

        Dimension textDimension = null;
        if (StringUtils.isNotBlank(imageWatermarkText)) {
            // 先获取原图抗锯齿之后的字体绘制区域宽高
            FontRenderContext context = g.getFontRenderContext();
            Rectangle2D rectangle2D = font.getStringBounds(imageWatermarkText, context);
            // The text bounds are truncated to whole pixels.
            textDimension = new Dimension((int) rectangle2D.getWidth(), (int) rectangle2D.getHeight());
        }
        if (logoImage != null && logoImage.getHeight() != logoHeight) {
            // A 200 px tall logo with logoHeight 40 is scaled by 0.2 to 40 px high. The type
            // string from the settings is passed through to ImgUtil.toBufferedImage.
            logoImage = ImgUtil.toBufferedImage(ImgUtil.scale(logoImage, (float) logoHeight / logoImage.getHeight()), imageWatermarkLogoType);
        }
        // Each cell is as wide and as tall as the larger of the logo and the text. A 120×40 logo
        // with 90×20 text gives a 120×40 cell, which sets the tile step and the centring.
        int width = (logoImage != null) ? logoImage.getWidth() : 0;
        int height = (logoImage != null) ?logoImage.getHeight() : 0;
        if (StringUtils.isNotBlank(imageWatermarkText)) {
            width = Math.max(width, textDimension.width);
            height = Math.max(height, textDimension.height);
        }

        // "full" tiles over a rotated canvas, and "rb" draws once near the bottom-right without
        // rotation. Any other type draws nothing.
        if (Objects.equals(wikiStorage.getImageWatermarkType(), "full")) {
            g.rotate(Math.toRadians(degree), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));
            // Unary minus binds before >>, so an 800×600 image gives x from -400 to under 1200 and
            // y from -300 to under 900. This lets the rotated grid still cover the corners. A
            // 120×40 cell with spacing 100 steps by 220 across and 140 down.
            for (int y = -sourceHeight >> 1; y < (sourceHeight * 1.5); y += height + graphicSpace) {
                for (int x = -sourceWidth >> 1; x < (sourceWidth * 1.5); x += width + graphicSpace) {
                    if (logoImage != null) {
                        GraphicsUtil.drawImg(g, logoImage, new Point(x, y));
                    }
                    if (StringUtils.isNotBlank(imageWatermarkText)) {
                        int drawX = x;
                        int drawY = y;
                        if (logoImage != null) {
                            // With a logo, the text is centred across the cell and drawn at the
                            // logo height plus 20 px below the logo's top.
                            drawX += (width - textDimension.width) / 2;
                            drawY += logoImage.getHeight() + 20;
                        }
                        GraphicsUtil.drawString(g, imageWatermarkText, font, Color.BLACK, new Point(drawX, drawY));
                    }
                }
            }
        } else if (Objects.equals(wikiStorage.getImageWatermarkType(), "rb")) {
            if (logoImage != null) {
                // The logo is centred within the cell width and kept 30 px from the right and
                // bottom edges. When there is text, the logo moves up by the text height so the
                // text fits beneath it.
                int x = sourceWidth - width + (width - logoImage.getWidth()) / 2 - 30;
                int y = sourceHeight - logoImage.getHeight() - 30;
                if (StringUtils.isNotBlank(imageWatermarkText)) {
                    y -= textDimension.height;
                }
                GraphicsUtil.drawImg(g, logoImage, new Point(x, y));
            }
            if (StringUtils.isNotBlank(imageWatermarkText)) {
                // The text is centred within the same cell width, with the same 30 px margins.
                int x = sourceWidth - width + (width - textDimension.width) / 2 - 30;
                GraphicsUtil.drawString(g, imageWatermarkText, font, Color.BLACK, new Point(x, sourceHeight - 30));
            }
        }
    }

    /**
     * Returns the logo at pressImgUrl, reusing the cached image when the URL matches the last
     * successful download. synchronized keeps the URL and image fields consistent across threads
     * and stops the same logo being downloaded twice at once. A blank URL returns null. A non-OK
     * response throws and leaves the previous cache entry in place. The returned image is shared,
     * and pressTextImage only draws from it, never onto it.
     */
    private synchronized static BufferedImage downloadPressImage(String pressImgUrl) {
        if (StringUtils.isBlank(pressImgUrl)) {
            return null;
        }
        if (pagePressImg != null && Objects.equals(pagePressImgUrl, pressImgUrl)) {
            return pagePressImg;
        }
        HttpResponse response = ProtectedContentUtils.downloadFile(pressImgUrl, 5000);
        if (response.isOk()) {
            // The image is decoded before the URL is recorded, so if decoding throws, the old pair
            // stays intact.
            pagePressImg = ImgUtil.read(response.bodyStream());
            pagePressImgUrl = pressImgUrl;
            return pagePressImg;
        } else {
            throw new RuntimeException("下载水印图片失败");
        }
    }

    /**
     * 给图片添加水印
     *
     * @param sourceImage  原图对象
     * @param pressText    水印文字
     * @param fontSize     文字大小
     * @param graphicSpace 水印文字、图片间距离
     * @param rotate       文字倾斜
     * @param alpha        水印透明度
     */
    public static void pressTextFull(BufferedImage sourceImage, String pressText, float fontSize, int graphicSpace, int rotate, float alpha) {
        Font font = FontLoader.getPuHuiFont().deriveFont(fontSize);
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();

        Graphics2D g = sourceImage.createGraphics();
        g.setColor(Color.BLACK);//水印颜色
        // The canvas is rotated about the image centre before measuring and drawing.
        g.rotate(Math.toRadians(rotate), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));//水印旋转
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));

        // 获取字体对象
        Dimension dimension;
        try {
            // If the metrics cannot be read, a third of the image width and height is used as the
            // text size.
            dimension = FontUtil.getDimension(g.getFontMetrics(font), pressText);
        } catch (Exception e) {
            dimension = new Dimension(sourceWidth / 3, sourceHeight / 3);
        }

        // Rows advance by graphicSpace alone, while columns advance by the text width plus
        // graphicSpace. The loops run from minus half the size to 1.5 times the size, so rotated
        // text still reaches the corners.
        for (int y = -sourceHeight >> 1; y < (sourceHeight * 1.5); y += graphicSpace) {
            for (int x = -sourceWidth >> 1; x < (sourceWidth * 1.5); x += (dimension.width + graphicSpace)) {
                GraphicsUtil.drawString(g, pressText, font, Color.BLACK, new Point(x, y));
            }
        }
        g.dispose();
    }

    /**
     * 给图片添加水印
     *
     * @param sourceImage 原图对象
     * @param pressText   水印文字
     * @param fontSize    文字大小
     */
    public static void pressTextCenter(BufferedImage sourceImage, String pressText, Color color, float fontSize, int rotate, float alpha) {
        Font font = FontLoader.getPuHuiFont().deriveFont(fontSize);
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();

        Graphics2D g = sourceImage.createGraphics();
        //水印旋转
        g.rotate(Math.toRadians(rotate), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
        // The whole image rectangle is the target, and the text uses the given colour instead of
        // the fixed black used by the other text methods.
        GraphicsUtil.drawString(g, pressText, font, color, new Rectangle(0, 0, sourceImage.getWidth(), sourceImage.getHeight()));
        g.dispose();
    }

    /**
     * 给图片添加水印
     *
     * @param sourceImage 原图对象
     * @param pressText   水印文字
     * @param fontSize    文字大小
     */
    public static void pressTextRightBottom(BufferedImage sourceImage, String pressText, Color color, float fontSize, int rotate, float alpha) {
        Font font = FontLoader.getPuHuiFont().deriveFont(fontSize);
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();

        Graphics2D g = sourceImage.createGraphics();
        //水印旋转
        g.rotate(Math.toRadians(rotate), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));


        // 获取字体对象
        Dimension dimension;
        try {
            dimension = FontUtil.getDimension(g.getFontMetrics(font), pressText);
        } catch (Exception e) {
            dimension = new Dimension(sourceWidth / 3, sourceHeight / 3);
        }

        // The text is placed 20 px in from the right and bottom using its measured size, or the
        // one-third fallback. Because the canvas was rotated first, a nonzero rotate moves this
        // spot around the image centre.
        GraphicsUtil.drawString(g, pressText, font, color, new Point(sourceWidth - dimension.width - 20, sourceHeight - dimension.height - 20));
        g.dispose();
    }

    /**
     * 给图片添加水印
     *
     * @param sourceImage 原图对象
     * @param pastImg     水印图片
     * @param degree      角度
     * @param alpha       水印透明度
     */
    public static void pressImageCenter(BufferedImage sourceImage, BufferedImage pastImg, int degree, float alpha) {
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();
        Graphics2D g = sourceImage.createGraphics();
        GraphicsUtil.setAlpha(g, alpha);
        g.rotate(Math.toRadians(degree), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));//水印旋转
        // The target rectangle is the whole source image, after the rotation about its centre.
        GraphicsUtil.drawImg(g, pastImg, new Rectangle(0, 0, sourceImage.getWidth(), sourceImage.getHeight()));
        g.dispose();
    }

    /**
     * 给图片添加水印
     *
     * @param sourceImage 原图对象
     * @param pastImg     水印图片
     * @param degree      角度
     * @param alpha       水印透明度
     */
    public static void pressImageRightBottom(BufferedImage sourceImage, BufferedImage pastImg, int degree, float alpha) {
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();
        int pastWidth = pastImg.getWidth();
        int pastHeight = pastImg.getHeight();
        Graphics2D g = sourceImage.createGraphics();
        GraphicsUtil.setAlpha(g, alpha);
        g.rotate(Math.toRadians(degree), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));//水印旋转
        // Margins of 20 px use the overlay's own size. An 800×600 image with a 100×50 overlay
        // draws at (680, 530).
        GraphicsUtil.drawImg(g, pastImg, new Point(sourceWidth - pastWidth - 20, sourceHeight - pastHeight - 20));
        g.dispose();
    }

    /**
     * 给图片添加水印
     *
     * @param sourceImage  原图对象
     * @param pastImg      水印图片
     * @param graphicSpace 水印文字、图片间距离
     * @param degree       角度
     * @param alpha        水印透明度
     */
    public static void pressImageFull(BufferedImage sourceImage, BufferedImage pastImg, int graphicSpace, int degree, float alpha) {
        int sourceHeight = sourceImage.getHeight();
        int sourceWidth = sourceImage.getWidth();
        int pastWidth = pastImg.getWidth();
        int pastHeight = pastImg.getHeight();
        Graphics2D g = sourceImage.createGraphics();
        GraphicsUtil.setAlpha(g, alpha);
        g.rotate(Math.toRadians(degree), (double) (sourceWidth >> 1), (double) (sourceHeight >> 1));//水印旋转
        // Tiles step by the overlay size plus graphicSpace in each direction. An 800×600 image
        // with a 100×50 overlay and spacing 50 gives x = -400, -250, … up to 1100 and y = -300,
        // -200, … up to 800.
        for (int y = -sourceHeight >> 1; y < (sourceHeight * 1.5); y += (pastHeight + graphicSpace)) {
            for (int x = -sourceWidth >> 1; x < (sourceWidth * 1.5); x += (pastWidth + graphicSpace)) {
                GraphicsUtil.drawImg(g, pastImg, new Point(x, y));
            }
        }
        g.dispose();
    }
}
