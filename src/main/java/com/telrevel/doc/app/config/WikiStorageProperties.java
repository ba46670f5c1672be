/*
 * Lombok @Data bean of upload settings: the storage path and type, whether original file names are
 * kept, image compression quality, and watermark text, logo, alpha, rotation and spacing options.
 */
package com.telrevel.doc.app.config;

import lombok.Data;

@Data
public class WikiStorageProperties {

    private String uploadPath;
    private String fileStorageType;
    private boolean keepOriginalName;
    private boolean imageCompressEnable;
    private int imageCompressQuality;
    private boolean imageWatermarkEnable;
    private String imageWatermarkType;
    private String imageWatermarkText;
    private int imageWatermarkTextSize;
    private String imageWatermarkLogo;
    private String imageWatermarkLogoType;
    private Integer imageWatermarkLogoHeight;
    private Integer imageWatermarkAlpha;
    private Integer imageWatermarkRotate;
    private Integer imageWatermarkInterval;
}
