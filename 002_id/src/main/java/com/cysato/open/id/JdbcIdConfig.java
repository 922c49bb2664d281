/*
 * Per-generator settings generated by Lombok: the limit on version-conflict retries, and the block
 * step, where -1 selects an adaptive step.
 */
package com.cysato.open.id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 配置
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class JdbcIdConfig {

    /**
     * 重试次数
     */
    private int retryTime = 150;

    /**
     * 读取的步长。设置-1后，步长将自动计算。
     */
    private int step = -1;

    /**
     * Sets only the step and keeps the retry default of 150.
     */
    public JdbcIdConfig(int step){
        this.step = step;
    }

}
