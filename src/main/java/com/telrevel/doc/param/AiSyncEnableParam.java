/*
 * Lombok data holder pairing a space id with its AI sync setting.
 */
package com.telrevel.doc.param;

import lombok.Data;

@Data
public class AiSyncEnableParam {
 private Long id;
 private Integer aiSyncEnable;
}
