package com.selririx.bdm.pad;

/**
 * <p>
 * 音频处理接口
 * </p>
 *
 */
public interface AudioProcessor {
}
