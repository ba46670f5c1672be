/*
 * Loads one TrueType font from the classpath on the first request and keeps it in a static field.
 * getPuHuiFont returns the cached font without locking. Only callers that find it null enter the
 * synchronized initFont, which checks again before loading.
 */
package com.telrevel.doc.util;

import java.awt.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class FontLoader {
    private static final Logger log = LoggerFactory.getLogger(FontLoader.class);

    private static Font puHuiRegularFont = null;

    public static Font getPuHuiFont() {
        if (puHuiRegularFont != null) {
            return puHuiRegularFont;
        }
        return initFont();
    }

    private static synchronized Font initFont() {
        // Checking again under the lock lets threads that waited while another thread loaded the
        // font reuse that result instead of loading it a second time.
        if (puHuiRegularFont != null) {
            return puHuiRegularFont;
        }
        try {
            // the watermark font shipped in resources: WenQuanYi Micro Hei (Apache-2.0, Debian fonts-wqy-microhei), Latin and CJK glyphs
            ClassPathResource fontResource = new ClassPathResource("/fontFamily/wqy-microhei.ttc");
            // Font.createFont returns a font of size 1, so callers derive the size they need.
            puHuiRegularFont = Font.createFont(Font.TRUETYPE_FONT, fontResource.getInputStream());
        } catch (Exception e) {
            log.error("初始化字体失败", e);
            // The field stays null after a failure, so the next call tries to load again.
            throw new RuntimeException("初始化字体失败", e);
        }
        return puHuiRegularFont;
    }
}
