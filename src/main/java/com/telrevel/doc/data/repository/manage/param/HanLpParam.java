/*
 * Wraps one search term with a LIKE pattern and a relevance score set in the constructor.
 */
package com.telrevel.doc.data.repository.manage.param;

import com.telrevel.doc.x.constant.AppConstants;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
@ToString
public class HanLpParam {
    private String text;
    private String likeText;
    private int score;

    public HanLpParam(String text) {
        this.text = text;
        this.likeText = "%" + text + "%";
        // The score starts as the length, so a four-character term scores 4. Any Latin letter
        // drops it to 1, a stop word to 0, and the later rule wins.
        this.score = text.length();
        if (text.matches(".*[a-zA-Z]+.*")) {
            this.score = 1;
        }
        if (StringUtils.equalsAny(text, AppConstants.chineseStopWords)) {
            this.score = 0;
        }
    }
}
